package com.netease.nim.hotfix.sdk;

/**
 * 错误码和成功码定义
 */

public class ResponseCode {

    // 默认情况下0表示成功
    // 不同的阶段有不同的成功响应码
    // 同时有通用的错误响应码


    // ------------------------------------------------------------------------
    // 成功响应码
    // ------------------------------------------------------------------------

    /**
     * 下载补丁成功
     */
    public static final int PATCH_DOWNLOAD_SUCCESS = 0x000;

    /**
     * 应用补丁成功
     */
    public static final int PATCH_APPLY_SUCCESS = 0x000;

    /**
     * 没有任何补丁
     */
    public static final int WITHOUT_ANY_PATCH = 200;

    // ------------------------------------------------------------------------
    // 初始化错误码定义(-1000 ~ -1999)
    // ------------------------------------------------------------------------

    /**
     * APP信息无效
     */
    public static final int INIT_APP_INFO_INVALID = -1001;

    /**
     * 补丁目录无效
     */
    public static final int INIT_PATCH_DIR_INVALID = -1002;

    /**
     * 启动远程服务异常
     */
    public static final int INIT_START_SERVICE_EXCEPTION = -1003;

    /**
     * Tinker未安装
     */
    public static final int INIT_TINKER_IS_NOT_INSTALLED = -1004;

    // ------------------------------------------------------------------------
    // 网络HTTP错误码定义 (-1 ~ -99)
    // ------------------------------------------------------------------------

    /**
     * 网络异常
     */
    public static final int DOWNLOAD_NETWORK_ERROR = -1;

    /**
     * IO异常
     */
    public static final int DOWNLOAD_IO_ERROR = -2;

    /**
     * 获取PatchInfo解析时异常
     */
    public static final int DOWNLOAD_PATCH_INFO_PARSE_ERROR = -3;

    // ------------------------------------------------------------------------
    // patch检查阶段 (-150 ~ -199)
    // ------------------------------------------------------------------------

    /**
     * 补丁检查时错误
     */
    public static final int PATCH_CHECK_ERROR = -150;

    /**
     * 补丁功能已禁用
     */
    public static final int PATCH_CHECK_PATCH_DISABLE = -151;

    /**
     * 补丁文件不存在
     */
    public static final int PATCH_CHECK_NOTEXIST = -152;

    /**
     * 补丁是可运行状态
     */
    public static final int PATCH_CHECK_PATCH_RUNNING = -153;

    /**
     * 补丁服务异常
     */
    public static final int PATCH_CHECK_PATCH_INSERVICE_ERROR = -154;

    /**
     * 补丁jit错误
     */
    public static final int PATCH_CHECK_PATCH_JIT_ERROR = -155;

    /**
     * 补丁已是应用状态
     */
    public static final int PATCH_CHECK_PATCH_ALREADY_APPLY = -156;

    /**
     * 重试次数超过MAX限制
     */
    public static final int PATCH_CHECK_RETRY_COUNT_LIMIT = -157;

    /**
     * MD5不匹配
     */
    public static final int PATCH_CHECK_MD5_MISMATCH = -158;


    // ------------------------------------------------------------------------
    // 补丁加载阶段 (-100 ~ -107)
    // ------------------------------------------------------------------------

    /**
     * 加载其它异常
     */
    public static final int LOAD_EXCEPTION = -100;

    /**
     * 安全模式
     */
    public static final int LOAD_IN_SAFE_MODE = -101;

    /**
     * 加载dex异常
     */
    public static final int LOAD_DEX_EXCEPTION = -102;

    /**
     * 加载dex check异常
     */
    public static final int LOAD_DEX_CHECK_FAILED = -103;

    /**
     * 加载资源异常
     */
    public static final int LOAD_RESOURCE_EXCEPTION = -104;

    /**
     * 加载资源检查异常
     */
    public static final int LOAD_RESOURCE_CHECK_FAILED = -105;

    /**
     * 解释指令的执行模式设置出错
     */
    public static final int LOAD_INTERPRET_INSTRUCTION_SET_ERROR = -106;

    /**
     * 解释执行本地命令时出错
     */
    public static final int LOAD_INTERPRET_EXECUTE_COMMAND_ERROR = -107;

    // ------------------------------------------------------------------------
    // 补丁应用阶段 (-200 ~ -205)
    // ------------------------------------------------------------------------

    /**
     * 应用其它异常
     */
    public static final int PATCH_EXCEPTION = -200;

    /**
     * 处理优化dex时异常
     */
    public static final int PATCH_DEXOPT_FILE_EXCEPTION = -201;

    /**
     * 补丁info文件被破坏
     */
    public static final int PATCH_INFO_FILE_BROKEN = -202;

    /**
     * 优化的dex文件不存在
     */
    public static final int PATCH_DEXOPT_FILE_NOT_EXISTS = -203;

    /**
     * 优化的dex校验错误
     */
    public static final int PATCH_DEXOPT_FILE_FORMATE_EXCEPTION = -204;

    /**
     * 不支持的jit
     */
    public static final int PATCH_UNSUPPORT_JIT = -205;

    // ------------------------------------------------------------------------
    // 补丁校验阶段 (-210 ~ -218)
    // ------------------------------------------------------------------------

    /**
     * 签名校验失败
     */
    public static final int PATCH_SIGNATURE_VERIFY_FAILED = -210;

    /**
     * dex meta信息损坏
     */
    public static final int PATCH_DEX_META_CORRUPTED = -211;

    /**
     * library meta信息损坏
     */
    public static final int PATCH_LIBRARY_META_CORRUPTED = -212;

    /**
     * 获取标记的tinker标识为null
     */
    public static final int PATCH_NOT_EXISTS_TINKER_ID_IN_APP = -213;

    /**
     * 获取标记的补丁里tinker标识为null
     */
    public static final int PATCH_NOT_EXISTS_TINKER_ID_IN_PATCH = -214;

    /**
     * PackageMeta损坏
     */
    public static final int PATCH_PACKAGE_META_BROKEN = -215;

    /**
     * 补丁tinker标识不相等
     */
    public static final int PATCH_TINKER_ID_NOT_EQUALS = -216;

    /**
     * 资源meta信息损坏
     */
    public static final int PATCH_RES_META_CORRUPTED = -217;

    /**
     * 不支持tinkerFlag
     */
    public static final int PATCH_TINKER_FLAG_NOT_SUPPORT = -218;

    // ------------------------------------------------------------------------
    // 补丁版本校验与合并阶段 (-230 ~ -243)
    // ------------------------------------------------------------------------

    /**
     * 补丁版本校验失败
     */
    public static final int PATCH_VERSION_VERIFY_FAILED = -230;

    /**
     * patch合并失败
     */
    public static final int PATCH_MERGE_FAILED = -240;

    /**
     * 合并dex失败
     */
    public static final int PATCH_MERGE_DEX_FAILED = -241;

    /**
     * 合并library失败
     */
    public static final int PATCH_MERGE_LIBRARY_FAILED = -242;

    /**
     * 合并res失败
     */
    public static final int PATCH_MERGE_RES_FAILED = -243;
}
