package app.error;

import errors.BaseException;

public class CustomException extends BaseException {
  public CustomException(String message) {
    super(message);
  }
}
