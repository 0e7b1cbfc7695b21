package com.norreto.sos.core.utils;

import java.util.HashMap;

public class Validator {
  private boolean existNull = false;
  private String name;
  private HashMap<String, Object> data = new HashMap<>();

  public Validator(String name) {
    this.name = name;
  }

  /**
   * Mark de data, and marks flag if value == null.
   *
   * @param value marks
   * @param key use when print error log
   * @param <T> return type
   * @return same value
   */
  public <T> T notNull(final T value, final String key) {
    if (value == null) existNull = true;
    data.put(key, value);

    return value;
  }

  /**
   * Check all input, throws a {@link NullPointerException}
   * if check value is null.
   */
  public void validate() {
    if (existNull) {
      final String body = data.toString();
      throw new NullPointerException("Some values are null in: " + name
          + ", values: " + body);
    }
  }
}
