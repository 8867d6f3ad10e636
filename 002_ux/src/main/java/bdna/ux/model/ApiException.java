/*
 * Checked exception that carries a title, message text and numeric code as plain fields with
 * getters and setters.
 */
package bdna.ux.model;

public class ApiException extends Exception {
    public void setTitle(String value) {
        title = value;
    }

    public String getTitle() {
        return title;
    }

    private String title;

    public void setMsg(String value) {
        msg = value;
    }

    public String getMsg() {
        return msg;
    }

    private String msg;

    public void setCode(int value) {
        code = value;
    }
    public int getCode() {
        return code;
    }
    private int code;

    public ApiException() {

    }

    /**
     * Title defaults to Error and code to -1; the text goes only into msg, because the implicit
     * super() leaves getMessage() null.
     */
    public ApiException(String msg) {
        setTitle("Error");
        setMsg(msg);

        setCode(-1);
    }

    public ApiException(String title, String msg) {
        setTitle(title);
        setMsg(msg);

        setCode(-1);
    }

    public ApiException(String title, String msg, int code) {
        setTitle(title);
        setMsg(msg);

        setCode(code);
    }
}
