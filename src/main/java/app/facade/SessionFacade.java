/*
 * Each method forwards its arguments unchanged to the same-named static method of LogicCalls or
 * LogicBase and returns that result.
 */
package app.facade;

import app.request.LogicRequest;

import app.result.LogicResult;

/**
 * Статические обёртки над LogicCalls и LogicBase.
 */
public final class SessionFacade extends LogicBase {
  public static LogicResult invoke(LogicRequest request, Object fallback, LogicResult resp) {
    return LogicCalls.invoke(request, fallback, resp);
  }

  public static LogicResult wrapResult(LogicResult resp) {
    return LogicCalls.wrapResult(resp);
  }
  public static Object defaultValue() {
    return LogicBase.defaultValue();
  }
}
