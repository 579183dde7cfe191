/*
 * Builds the cache directory path, lazyloaddemo/cache/ under the root path that CommonUtil
 * returns.
 */
package com.beltania.rednews.cache.util;

public class FileManager {

	public static  String getCacheFileSavePath () {
		return (CommonUtil.hasSDCard()) ? (CommonUtil.getRootFilePath() + "lazyloaddemo/cache/") : (CommonUtil.getRootFilePath() + "lazyloaddemo/cache/");
	}
}
