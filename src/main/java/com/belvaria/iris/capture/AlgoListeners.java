package com.belvaria.iris.capture;

import com.belvaria.irisalgo.util.EnrFeatrueStruct;

/**
 * Callback interfaces that the capture and recognition tasks use to report progress, completion,
 * matches and exit.
 */
public abstract class AlgoListeners {

    public interface OnCaptureProgressListener
    {
        /***
         * 显示采图的进度
         * @param eyeWhich The current eye
         * @param progress Current progress.
         * @param max Progress range.
         */
        void onCaptureProgress (int eyeWhich, int progress, int max);
    }

    /**
     * The three structs carry the left-eye, right-eye and both-eye features, as listed in the
     * parameter docs.
     */
    public interface OnCaptureCompleteListener
    {
        /***
         * 采图完成
         * @param errorCode
         * @param l_dst_list The left eye feature value struct list
         * @param r_dst_list The right eye feature value struct list
         * @param b_dst_list The both eyes feature value struct list
         */
        void onCaptureComplete (final int errorCode, final EnrFeatrueStruct l_dst_list,
                                final EnrFeatrueStruct r_dst_list, final EnrFeatrueStruct b_dst_list);
    }

    public interface OnEnrollProgressListener
    {
        /***
         * 显示采图的进度
         * @param eyeWhich The current eye
         * @param progress Current progress.
         * @param max Progress range.
         */
        void onEnrollProgress (int eyeWhich, int progress, int max);
    }

    public interface OnEnrollCompleteListener
    {
        /**
         * 采图完成。采完图时调用，可能会成功或失败
         * @param errorCode result code
         * @param l_dst_list The left eye feature value struct list
         * @param r_dst_list The right eye feature value struct list
         * @param b_dst_list The both eyes feature value struct list
         */
        void onEnrollComplete(final int errorCode,  final EnrFeatrueStruct l_dst_list, final EnrFeatrueStruct r_dst_list,
                              final EnrFeatrueStruct b_dst_list);
    }

    public interface OnIdenSuccessListener
    {
        /***
         * 识别成功
         * @param person_id person id
         * @param iris_side left or right eye
         * @param bestScore best score
         */
        void onIdenSuccess (int person_id, int iris_side, int bestScore);
    }

    /**
     * The boolean's meaning is defined by the caller that fires it. ExecutorShutdownListener
     * ignores it.
     */
    public interface OnExitListener
    {
        /***
         * 退出函数监听器
         * @param reason 退出原因
         */
        void onExit (boolean reason);
    }
}
