package com.quavoto.ocr_module;

/**
 * OCR 配置
 */
public class OCRConfig {
    /*
     * 插件模式，默认为 0
     */
    private int runPlugin = 0;

    /*
     * 是否整合检测与识别。为1时同时开启检测与识别
     * 可选项:
     *      0，不整合
     *      1，整合
     */
    private int runRecDet = 0;
    /*
     * 整合检测与识别时，结果过滤（清洗）的阈值
     */
    private float recDetScoreThreshold = 0.7f;

    /*
     * 是否执行检测任务
     */
    private int runDet = 1;
    /*
     * 是否进行原图方向矫正
     * 可选项：
     *      0：不处理
     *      1: 处理（默认）
     */
    private int detTransform = 1;
    /*
     * 矫正后的输出方向大小
     * 正值表示矫正后的图片长边大小（默认是512），0表示输出的图片不放大
     * -1 或者不写（默认为-1），根据runMode指定
     */
    private int detTransformSize = -1;
    /*
     * 预测的文本框形状
     * quad: 四边形
     * rect: 长方形
     */
    private String detBoxType = "quad";
    /*
     * 边长限制类型
     * max：尺寸最大值限制（默认）
     * min：尺寸最小值限制
     */
    private String detLimitType = "max";
    /*
     * 边长限制大小
     */
    private int detLimitSideLen = 960;
    /*
     * 检测算法的预测阈值
     */
    private float detScoreThreshold = 0.3f;
    /*
     * 检测结果过滤（清洗）阈值
     */
    private float detBoxScoreThreshold = 0.05f;

    /*
     * 扩大文本框比例
     */
    private float detUnclipRatio = 1.9f;
    /*
     * 是否执行方向判断任务
     */
    private int runCls = 1;

    /*
     * 方向判断阈值
     */
    private float clsScoreThreshold = 0.3f;


    /*
     * 是否执行识别任务
     */
    private int runRec = 1;

    /*
     * 识别图片高度，默认48
     */
    private int recImgHeight = 48;

    /*
     * 识别结果过滤（清洗）阈值
     */
    private float recScoreThreshold = 0.1f;
    /*
     * 识别类型
     * ch 或 ""（默认）
     */
    private String recType = "";

    /*
     * 返回值类型
     * 可选值：
     *      json（默认）
     */
    private String returnType = "json";
    /*
     * 资源
     * 消耗模式。
     * 选值：
     *      fast: 速度快
     *      slow: 慢速（默认）
     */
    private String runMode = "slow";

    /*
     * 二值化与颜色过滤相关配置
     */
    private String binaryPath = "";
    private String filterColorPath = "";
    private String filterColor = "";
    /**
     * The only one of the four binary/colour-filter string fields with a non-empty default; the
     * other three start as empty strings.
     */
    private String backgroundColor = "black";

    /*
     * 是否执行二值化处理
     */
    private int runBinary = 0;

    /*
     * 二值化处理的阈值
     */
    private int binaryThresh = 0;




    public int getRunPlugin() {
        return runPlugin;
    }

    public void setRunPlugin(int runPlugin) {
        this.runPlugin = runPlugin;
    }

    public int getRunRecDet() {
        return runRecDet;
    }

    public void setRunRecDet(int runRecDet) {
        // Turning integration on forces both recognition and detection to 1, whatever they held
        // before; turning it off (any value other than 1) leaves runRec and runDet as they are, so
        // they are not restored.
        if (runRecDet == 1){
            runRec = 1;
            runDet = 1;
        }
        // The flag is stored after the forcing step, so later calls to setRunDet and setRunRec see
        // it and keep both tasks at 1 while it stays 1.
        this.runRecDet = runRecDet;
    }

    public float getRecDetScoreThreshold() {
        return recDetScoreThreshold;
    }

    public void setRecDetScoreThreshold(float recDetScoreThreshold) {
        this.recDetScoreThreshold = recDetScoreThreshold;
    }

    public int getRunDet() {
        return runDet;
    }

    public void setRunDet(int runDet) {
        // While runRecDet is 1, the argument is ignored: detection stays 1 and recognition is also
        // forced to 1. For example, setRunRecDet(1) then setRunDet(0) still leaves getRunDet()
        // returning 1.
        if (runRecDet == 1){
            runRec = 1;
            this.runDet = 1;
        }else {
            // Only reached when integration is off; the value is stored unchecked, so values other
            // than 0 and 1 pass through.
            this.runDet = runDet;
        }
    }

    public int getDetTransform() {
        return detTransform;
    }

    public void setDetTransform(int detTransform) {
        this.detTransform = detTransform;
    }

    public int getDetTransformSize() {
        return detTransformSize;
    }

    /**
     * Stored without checks; a negative value here makes the next setRunMode call fill in its
     * mode-based default again.
     */
    public void setDetTransformSize(int detTransformSize) {
        this.detTransformSize = detTransformSize;
    }

    public String getDetBoxType() {
        return detBoxType;
    }

    public void setDetBoxType(String detBoxType) {
        // Values other than "quad" and "rect", including null, are silently ignored and the
        // previous box type is kept; calling equals on the literal keeps null from throwing.
        if ("quad".equals(detBoxType) ||
                "rect".equals(detBoxType)){
            this.detBoxType = detBoxType;
        }
    }

    public String getDetLimitType() {
        return detLimitType;
    }

    /**
     * Unlike setDetBoxType, any string is accepted here, including values other than "max" and
     * "min".
     */
    public void setDetLimitType(String detLimitType) {
        this.detLimitType = detLimitType;
    }

    public int getDetLimitSideLen() {
        return detLimitSideLen;
    }

    public void setDetLimitSideLen(int detLimitSideLen) {
        this.detLimitSideLen = detLimitSideLen;
    }

    public float getDetScoreThreshold() {
        return detScoreThreshold;
    }

    public void setDetScoreThreshold(float detScoreThreshold) {
        this.detScoreThreshold = detScoreThreshold;
    }

    public float getDetBoxScoreThreshold() {
        return detBoxScoreThreshold;
    }

    public void setDetBoxScoreThreshold(float detBoxScoreThreshold) {
        this.detBoxScoreThreshold = detBoxScoreThreshold;
    }

    public float getDetUnclipRatio() {
        return detUnclipRatio;
    }

    public void setDetUnclipRatio(float detUnclipRatio) {
        this.detUnclipRatio = detUnclipRatio;
    }

    public int getRunCls() {
        return runCls;
    }

    public void setRunCls(int runCls) {
        this.runCls = runCls;
    }

    public float getClsScoreThreshold() {
        return clsScoreThreshold;
    }

    public void setClsScoreThreshold(float clsScoreThreshold) {
        this.clsScoreThreshold = clsScoreThreshold;
    }

    public int getRunRec() {
        return runRec;
    }

    public void setRunRec(int runRec) {
        // Mirrors setRunDet: with integration on, the argument is ignored and both recognition and
        // detection are pinned to 1.
        if (runRecDet == 1){
            this.runRec = 1;
            this.runDet = 1;
        }else {
            this.runRec = runRec;
        }
    }

    public int getRecImgHeight() {
        return recImgHeight;
    }

    public void setRecImgHeight(int recImgHeight) {
        this.recImgHeight = recImgHeight;
    }

    public float getRecScoreThreshold() {
        return recScoreThreshold;
    }

    public void setRecScoreThreshold(float recScoreThreshold) {
        this.recScoreThreshold = recScoreThreshold;
    }

    public String getRecType() {
        return recType;
    }

    public int getRunBinary() {
        return runBinary;
    }

    public void setRunBinary(int runBinary) {
        this.runBinary = runBinary;
    }

    public int getBinaryThresh() {
        return binaryThresh;
    }

    public void setBinaryThresh(int binaryThresh) {
        this.binaryThresh = binaryThresh;
    }

    public void setRecType(String recType) {
        this.recType = recType;
        // Both branches set the height to 48, so any earlier setRecImgHeight value is overwritten
        // by this call; to use another height, call setRecImgHeight after setRecType.
        if ("ch".equals(recType) || "".equals(recType)){
            setRecImgHeight(48);
        }else {
            setRecImgHeight(48);
        }
    }

    public String getReturnType() {
        return returnType;
    }

    public void setReturnType(String returnType) {
        this.returnType = returnType;
    }

    public String getRunMode() {
        return runMode;
    }

    public void setRunMode(String runMode) {
        this.runMode = runMode;
        // The mode only supplies a transform size while detTransformSize is still negative (the
        // default -1), so an explicit setDetTransformSize value of 0 or more made before this call
        // is kept.
        if (detTransformSize < 0){
            // Only the exact string "fast" selects 0 (no enlargement); any other mode, including
            // null or a misspelling, falls to 512. For example, with the default -1,
            // setRunMode("fast") gives 0, while setRunMode("slow") gives 512.
            if ("fast".equals(runMode)){
                setDetTransformSize(0);
            }else {
                // Once a size has been filled in, it is no longer negative, so a second setRunMode
                // call does not change it. For example, setRunMode("slow") then setRunMode("fast")
                // leaves 512.
                setDetTransformSize(512);
            }
        }
    }

    public String getBinaryPath() {
        return binaryPath;
    }

    public void setBinaryPath(String binaryPath) {
        this.binaryPath = binaryPath;
    }

    public String getFilterColorPath() {
        return filterColorPath;
    }

    public void setFilterColorPath(String filterColorPath) {
        this.filterColorPath = filterColorPath;
    }

    public String getFilterColor() {
        return filterColor;
    }

    public void setFilterColor(String filterColor) {
        this.filterColor = filterColor;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Stored as given with no check against any colour names, so the "black" default is replaced
     * by whatever string is passed, null included.
     */
    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
}
