package push.report;

/**
 * 上报抽象类
 */
public abstract class ReportBase {

    public String errorMessage;// 错误消息
    /**上报监听*/
    public ReportListener callback;

    /**
     * Starts at 0 and is passed to listeners as collectCount after each post.
     */
    public int resultCode = 0;

    public interface ReportListener {
        /**
         * 上报监听
         *
         * @param status       : 上报状态
         * @param errorCode    : 错误码
         * @param collectCount : 计数
         * @param except       : 错误信息
         */
        void onReport(int status, int errorCode, int collectCount, Object except);
    }
}
