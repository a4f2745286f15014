// Stand-in for the JPush SDK: only the members this app calls, written from its callers.
package cn.jpush.android.api;

/**
 * 别名、标签操作的结果
 */
public class JPushMessage {

    /**
     * 0 表示成功，其他为错误码
     */
    private int errorCode;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return "JPushMessage{errorCode=" + errorCode + '}';
    }
}
