/*
 * Pairs the parser exception raised for a form field with the submitted text that failed to parse;
 * ActionHandler stores these in per-field Sets.
 */
package biz.c24.io.api.web;

import biz.c24.io.api.ParserException;

import java.io.Serializable;

class ParserFailure implements Serializable {
  private ParserException exception;
  private String data;
  
  
  
  public ParserFailure(ParserException exception, String data) {
    this.exception = exception;
    this.data = data;
  }

  public ParserException getException() {
    return exception;
  }
  
  public String getData() {
    return data;
  }
}
