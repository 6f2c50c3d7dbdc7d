/*
 * Events a row reports to UnitOfWork.track: creation or a value change.
 */
package com.orm.core;

public enum RecordEvent {
  CREATED,
  CHENGED
}
