package com.garvefen.hp.qr.decode;

public interface Config {
    //解码失败
    int DECODE_FAILED = 1;
    //解码成功
    int DECODE_SUCCEEDED = 2;
    //退出
    int QUIT = 3;
    //解码
    int DECODE = 4;
    //自动聚焦
    int AUTO_FOCUS= 5;
    //返回扫描结果
    int RETURN_SCAN_RESULT = 6;
    //重新开启预览
    int RESTART_PREVIEW=7;

    /**
     * Next code after RESTART_PREVIEW; each code must stay unique.
     */
    int LAUNCH_PRODUCT_QUERY = 8;
}
