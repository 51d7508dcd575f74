/*
 * Carries a response's message, validationCode and data as plain strings, with accessors and a
 * toString for logging.
 */
package ixveria.com.br.meupoema.models.response;

import androidx.annotation.Keep;

/**
 * Keeps the class and its members from being removed or renamed by code shrinking, so code that
 * maps it by field name still finds message, validationCode and data.
 */
@Keep
public class ReturnObject {
    private String message;
    private String validationCode;
    private String data;

    public String getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public String getValidationCode() {
        return validationCode;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setValidationCode(String validationCode) {
        this.validationCode = validationCode;
    }

    @Override
    public String toString() {
        return "ReturnObject{" +
                "message='" + message + '\'' +
                ", validationCode='" + validationCode + '\'' +
                ", data='" + data + '\'' +
                '}';
    }
}
