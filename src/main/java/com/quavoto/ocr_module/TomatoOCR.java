/*
 * Command-line entry point that loads a native library from a fixed absolute path when the class
 * initialises. It prints the first supported ABI among the three it accepts, then the first three
 * arguments, then the int returned by the native create.
 */
package com.quavoto.ocr_module;

import android.os.Build;

public class TomatoOCR {

    static {
        // Runs at class load. If the file is missing, loading throws UnsatisfiedLinkError and the
        // class cannot be used.
        System.load("/data/local/tmp/TomatoOCR.so");
    }

    public static void main(String[] args){

        String architecture = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String[] supportedABIs = Build.SUPPORTED_ABIS;
            for (String abi : supportedABIs) {
                if (abi.equalsIgnoreCase("armeabi-v7a") || abi.equalsIgnoreCase("arm64-v8a") || abi.equalsIgnoreCase("x86")) {
                    architecture = abi;
                    break;
                }
            }
        } else {
            architecture = Build.CPU_ABI;
        }
        System.out.println("架构："+architecture);
        // Needs at least three arguments, otherwise this throws ArrayIndexOutOfBoundsException.
        System.out.println("vars："+args[0]);
        System.out.println("vars："+args[1]);
        System.out.println("vars："+args[2]);

        TomatoOCR tomatoOCR =new TomatoOCR();
        System.out.println(tomatoOCR.create());
    }

    public static void test(){
        TomatoOCR tomatoOCR =new TomatoOCR();
        System.out.println(tomatoOCR.create());
    }

    public native int create();
}
