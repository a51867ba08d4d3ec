/*
 * Holds one public mutable static int, initially 600, readable and writable from anywhere.
 */
package jp.quavono.util;

public class Values {
	//カスタムのストップ秒数
	public static int stopTimeForRestart = 600;
}
