/*
 * Stand-in for the native arithmetic library that iaik.me.security.BigInteger.initNative loads
 * (libiaikjceme). Written from its callers in BigInteger and MutableBigInteger: plain C over the
 * little-endian arrays of 32-bit limbs they hand in. Multiplication, squaring and Montgomery
 * reduction are done for real; the "fast" Montgomery calls keep the modulus in a context that
 * nativeSetParameters opens and nativeReleaseParameters closes.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define TEST_FLAG 1
#define JNI_FLAG 2
#define MAX_CONTEXTS 64

typedef struct {
  uint32_t *modulus;
  jint length;
} context;

static context *contexts[MAX_CONTEXTS];

static uint32_t *read_limbs(JNIEnv *env, jintArray array, jint count, jint capacity) {
  uint32_t *limbs = calloc(capacity > count ? capacity : count + 1, sizeof(uint32_t));
  if (limbs != NULL && count > 0)
    (*env)->GetIntArrayRegion(env, array, 0, count, (jint *) limbs);
  return limbs;
}

/* Writes count limbs (at most the array's length) and returns the count without top zero limbs. */
static jint write_limbs(JNIEnv *env, jintArray array, uint32_t *limbs, jint count) {
  jint room = (*env)->GetArrayLength(env, array);
  if (count > room)
    count = room;
  if (count > 0)
    (*env)->SetIntArrayRegion(env, array, 0, count, (jint *) limbs);
  while (count > 0 && limbs[count - 1] == 0)
    count--;
  return count;
}

/* r = a * b; r has room for aLen + bLen limbs and must not overlap a or b. */
static void multiply(const uint32_t *a, jint aLen, const uint32_t *b, jint bLen, uint32_t *r) {
  memset(r, 0, (size_t) (aLen + bLen) * sizeof(uint32_t));
  for (jint i = 0; i < bLen; i++) {
    uint64_t carry = 0;
    for (jint j = 0; j < aLen; j++) {
      carry += (uint64_t) r[i + j] + (uint64_t) a[j] * b[i];
      r[i + j] = (uint32_t) carry;
      carry >>= 32;
    }
    r[i + aLen] = (uint32_t) carry;
  }
}

/*
 * Montgomery reduction of t (2 * nLen + 1 limbs, changed in place): afterwards limbs nLen to
 * 2 * nLen hold t / 2^(32 * nLen) mod n, which may still be n or more. inv is -n^-1 mod 2^32.
 */
static void mont_reduce(uint32_t *t, const uint32_t *n, jint nLen, uint32_t inv) {
  for (jint i = 0; i < nLen; i++) {
    uint32_t m = t[i] * inv;
    uint64_t carry = 0;
    for (jint j = 0; j < nLen; j++) {
      carry += (uint64_t) t[i + j] + (uint64_t) n[j] * m;
      t[i + j] = (uint32_t) carry;
      carry >>= 32;
    }
    for (jint k = i + nLen; carry != 0 && k <= 2 * nLen; k++) {
      carry += t[k];
      t[k] = (uint32_t) carry;
      carry >>= 32;
    }
  }
}

JNIEXPORT jint JNICALL Java_iaik_me_security_BigInteger_nativeInit(JNIEnv *env, jclass cls, jintArray test) {
  jint values[2];
  jint flags = 0;
  if ((*env)->GetArrayLength(env, test) < 2)
    return 0;
  (*env)->GetIntArrayRegion(env, test, 0, 2, values);
  if (values[0] == 0x01020304 && values[1] == 0x05060708)
    flags |= TEST_FLAG;
  if ((*env)->GetVersion(env) >= JNI_VERSION_1_2)
    flags |= JNI_FLAG;
  return flags;
}

JNIEXPORT jint JNICALL Java_iaik_me_security_BigInteger_nativeMultiply(JNIEnv *env, jclass cls, jintArray a,
    jint aLen, jintArray b, jint bLen, jintArray result) {
  uint32_t *x = read_limbs(env, a, aLen, aLen);
  uint32_t *y = read_limbs(env, b, bLen, bLen);
  uint32_t *r = calloc((size_t) (aLen + bLen + 1), sizeof(uint32_t));
  jint size = 0;
  if (x != NULL && y != NULL && r != NULL) {
    multiply(x, aLen, y, bLen, r);
    size = write_limbs(env, result, r, aLen + bLen);
  }
  free(x);
  free(y);
  free(r);
  return size;
}

JNIEXPORT jint JNICALL Java_iaik_me_security_BigInteger_nativeSquare(JNIEnv *env, jclass cls, jintArray mag,
    jint len, jintArray result) {
  return Java_iaik_me_security_BigInteger_nativeMultiply(env, cls, mag, len, mag, len, result);
}

JNIEXPORT jint JNICALL Java_iaik_me_security_BigInteger_nativeMontReduce(JNIEnv *env, jclass cls, jintArray a,
    jint aLen, jintArray n, jint nLen, jint inv, jintArray result) {
  uint32_t *t = read_limbs(env, a, aLen, 2 * nLen + 1);
  uint32_t *m = read_limbs(env, n, nLen, nLen);
  jint size = 0;
  if (t != NULL && m != NULL) {
    mont_reduce(t, m, nLen, (uint32_t) inv);
    size = write_limbs(env, result, t + nLen, nLen + 1);
  }
  free(t);
  free(m);
  return size;
}

/* Opens a context holding a copy of the modulus; returns its handle, or -1 when none is free. */
JNIEXPORT jint JNICALL Java_iaik_me_security_BigInteger_nativeSetParameters(JNIEnv *env, jclass cls,
    jintArray acc, jintArray temp, jintArray modulus) {
  for (jint h = 0; h < MAX_CONTEXTS; h++) {
    if (contexts[h] == NULL) {
      context *c = malloc(sizeof(context));
      if (c == NULL)
        return -1;
      c->length = (*env)->GetArrayLength(env, modulus);
      c->modulus = read_limbs(env, modulus, c->length, c->length);
      if (c->modulus == NULL) {
        free(c);
        return -1;
      }
      contexts[h] = c;
      return h;
    }
  }
  return -1;
}

JNIEXPORT void JNICALL Java_iaik_me_security_BigInteger_nativeReleaseParameters(JNIEnv *env, jclass cls,
    jint handle, jintArray acc, jintArray temp, jintArray modulus) {
  if (handle >= 0 && handle < MAX_CONTEXTS && contexts[handle] != NULL) {
    free(contexts[handle]->modulus);
    free(contexts[handle]);
    contexts[handle] = NULL;
  }
}

/* a = a * b / 2^(32 * nLen) mod n (possibly n or more), for the context's modulus n. */
static jint mont_multiply(JNIEnv *env, jint handle, jintArray a, jint aLen, jintArray b, jint bLen, jint nLen,
    jint inv) {
  context *c = (handle >= 0 && handle < MAX_CONTEXTS) ? contexts[handle] : NULL;
  uint32_t *x = read_limbs(env, a, aLen, aLen);
  uint32_t *y = (b == NULL) ? x : read_limbs(env, b, bLen, bLen);
  uint32_t *t = calloc((size_t) (aLen + bLen > 2 * nLen ? aLen + bLen : 2 * nLen) + 1, sizeof(uint32_t));
  jint size = 0;
  if (c != NULL && nLen <= c->length && x != NULL && y != NULL && t != NULL) {
    multiply(x, aLen, y, bLen, t);
    mont_reduce(t, c->modulus, nLen, (uint32_t) inv);
    size = write_limbs(env, a, t + nLen, nLen + 1);
  }
  if (y != x)
    free(y);
  free(x);
  free(t);
  return size;
}

JNIEXPORT jint JNICALL Java_iaik_me_security_BigInteger_nativeFastMontSquare(JNIEnv *env, jclass cls, jint handle,
    jintArray a, jint aLen, jint nLen, jint inv) {
  return mont_multiply(env, handle, a, aLen, NULL, aLen, nLen, inv);
}

JNIEXPORT jint JNICALL Java_iaik_me_security_BigInteger_nativeFastMontMultiply(JNIEnv *env, jclass cls,
    jint handle, jintArray a, jint aLen, jintArray b, jint bLen, jint nLen, jint inv) {
  return mont_multiply(env, handle, a, aLen, b, bLen, nLen, inv);
}
