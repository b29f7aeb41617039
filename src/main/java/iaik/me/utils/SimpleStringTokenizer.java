/*
 * Splits a string on a single delimiter character, reading forward with a cursor and reusing one
 * buffer for each token. Two delimiters in a row yield an empty token.
 */
package iaik.me.utils;

import java.util.NoSuchElementException;

public class SimpleStringTokenizer {

  int               position, end;

  StringBuffer      tokenBuffer;

  String            input;

  char              delimiter;

  public String nextToken() {
    if (position >= end) {
      throw new NoSuchElementException();
    }
    // The delimiter is consumed but not added, so "a,b" yields "a" and then "b".
    while (position < end) {
      char c = input.charAt(position++);
      if (c == delimiter) {
        break;
      } else {
        tokenBuffer.append(c);
      }
    }
    String next = tokenBuffer.toString();
    tokenBuffer.setLength(0);
    return next;
  }

  public boolean hasMoreTokens() {
    return position < end;
  }

  /**
   * Counts over the whole input without regard to position, giving the number of delimiters plus
   * one.
   */
  public int countTokens() {
    int n = 1;
    for (int i = 0; i < end; i++) {
      if (input.charAt(i) == delimiter) {
        n++;
      }
    }
    return n;
  }

  public SimpleStringTokenizer(String input, char delimiter) {
    this.input = input;
    this.delimiter = delimiter;
    position = 0;
    end = input.length();
    tokenBuffer = new StringBuffer();
  }
}
