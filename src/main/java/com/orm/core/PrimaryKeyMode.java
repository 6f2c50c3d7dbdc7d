/*
 * PRIMARY joins a composite key; PRIMARY_AT_INC marks the autoincrement key.
 */
package com.orm.core;

public enum PrimaryKeyMode {
  NOT_PRIMARY,
  PRIMARY,
  PRIMARY_AT_INC
}
