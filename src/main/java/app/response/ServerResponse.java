/*
 * Holds the fields of a server reply: a success flag, several message strings, a show flag, an
 * email and an error code. Only some fields have setters; showFlag and email are set directly,
 * since all fields are public.
 */
package app.response;

public class ServerResponse implements ResponseType {
    public boolean success;
    public String errorString;
    public String resMessage;
    public String statusMessage;
    public String showFlag;
    public String email;
    public int errorCode;

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setErrorString(String errorString) {
        this.errorString = errorString;
    }

    public void setResMessage(String resMessage) {
        this.resMessage = resMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        // Labels the success flag as mResponse; errorCode prints 0 when it was never set.
        return "Response{" +
                "mResponse=" + success +
                ", errorString='" + errorString + '\'' +
                ", resMessage='" + resMessage + '\'' +
                ", statusMessage='" + statusMessage + '\'' +
                ", showFlag='" + showFlag + '\'' +
                ", email='" + email + '\'' +
                ", errorCode=" + errorCode +
                '}';
    }
}
