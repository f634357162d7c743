/*
 * Keeps a list of report request URLs in an app-private file so they survive restarts, stored as
 * one serialized ArrayList through Java object streams. One shared instance is built from the
 * first non-null Context, and every public method is synchronized on it, so reads and rewrites of
 * the file do not interleave. Adding and deleting both read the whole list through
 * getCachedRequests, change it in memory, then rewrite the whole file through saveRequestsCache.
 * Clearing writes an empty list rather than removing the file.
 */
package com.meltavex.gameskit.renren;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class RenRenGamesKitFileHolder {

	private static RenRenGamesKitFileHolder theFileHolder;
	private Context theContext;

	private static final String cachefileName = "RENRENGAMESKIT_REPORTS_CACHE";

	/**
	 * 获得单例文件持有器
	 * @param context
	 * @return
	 */
	public static synchronized RenRenGamesKitFileHolder getSharedInstance(Context context) {
		// Only the first non-null Context creates the instance, and later Contexts are ignored. A
		// null Context logs a warning and returns whatever exists, which is null before the first
		// successful call.
		if (theFileHolder == null && context != null) {
			RenRenGamesKitLogUtils.i("init file holder");
			theFileHolder = new RenRenGamesKitFileHolder(context);
		} else if(context == null) {
			RenRenGamesKitLogUtils.w("init file holder failed: context is null");
		}
		return theFileHolder;
	}


	/**
	 * 文件持有类
	 * @param context
	 */
	private RenRenGamesKitFileHolder(Context context) {
		if (context != null) {
			theContext = context;
		}
	}

	/**
	 * 添加request到本地缓存
	 * @param requesturl
	 * @throws Exception
	 */
	public synchronized void addRequestItem(String requesturl) throws Exception {
		RenRenGamesKitLogUtils.i("");
		//获取缓存
		ArrayList<String> cachedArray = null;
		// A read failure is logged and treated like an empty cache. This includes the
		// FileNotFoundException thrown before the file has ever been written, so the first add
		// creates the file.
		try {
			cachedArray = getCachedRequests();
		} catch (Exception e) {
			RenRenGamesKitLogUtils.e(e);
		}
		if (cachedArray == null || cachedArray.size() == 0) {
			//为空新建
			RenRenGamesKitLogUtils.i("cachedArray == null");
			cachedArray = new ArrayList<String>();
		}
		// A duplicate is skipped without rewriting the file, so adding the same URL twice leaves
		// one entry.
		if (!cachedArray.contains(requesturl)) {
			//不包含该信息则添加
			RenRenGamesKitLogUtils.i(""+requesturl);
			cachedArray.add(requesturl);
			saveRequestsCache(cachedArray);
		}
	}

	/**
	 * 删除当前缓存中的对应项
	 * @param requesturl
	 * @throws Exception
	 */
	public synchronized void deleteRequestItem(String requesturl) throws Exception {
		RenRenGamesKitLogUtils.i(""+requesturl);
		if (requesturl != null) {
			// Unlike adding, a read failure here goes to the caller, so deleting before any cache
			// file exists throws.
			ArrayList<String> cachedArray = getCachedRequests();
			if (cachedArray != null && cachedArray.size() > 0 && cachedArray.contains(requesturl)) {
				cachedArray.remove(requesturl);
				saveRequestsCache(cachedArray);
			}
		}
	}

	/**
	 * 保存汇报信息到本地
	 * @param requests
	 */
	public synchronized void saveRequestsCache(ArrayList<String> requests) throws Exception {
		RenRenGamesKitLogUtils.i(""+requests);
		// The whole file is replaced, so the list passed in must hold every entry that should
		// remain.
		if (requests == null || theContext == null) {
			throw new Exception("参数错误");
		}
		FileOutputStream outputStream = null;
		ObjectOutputStream stream = null;
		Exception theException = null;
		try {
			outputStream = theContext.openFileOutput(cachefileName, Context.MODE_PRIVATE);
			stream = new ObjectOutputStream(outputStream);
			stream.writeObject(requests);
			stream.flush();
		} catch (FileNotFoundException e) {
			theException = e;
		} catch (IOException e) {
			theException = e;
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					theException = e;
				}
			}
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					theException = e;
				}
			}
		}
		// Errors from closing overwrite an earlier write error. Only the last one is thrown, and
		// only after both streams have been closed.
		if (theException != null) {
			throw theException;
		}
	}

	/**
	 * 从本地文件中获取缓存信息
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public synchronized ArrayList<String> getCachedRequests() throws Exception {
		RenRenGamesKitLogUtils.i("");
    	if (theContext == null) {
			throw new Exception("参数错误context为空");
		}
		ArrayList<String> result = null;
		FileInputStream inputStream = null;
		ObjectInputStream stream = null;
		Exception theException = null;
		try {
			inputStream = theContext.openFileInput(cachefileName);
			stream = new ObjectInputStream(inputStream);

			Object object = stream.readObject();
			// Any other stored object leaves the result null. The elements are not checked to be
			// Strings.
			if (object != null && object instanceof ArrayList<?>) {
				result = (ArrayList<String>) object;
				RenRenGamesKitLogUtils.i("cached reports:" + result);
			}
		} catch (FileNotFoundException e) {
			theException = e;
		} catch (IOException e) {
			theException = e;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					theException = e;
				}
			}
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					theException = e;
				}
			}
		}
		if (theException != null) {
			throw theException;
		}
		return result;
	}
	
	/**
	 * 删除当前缓存
	 */
	protected synchronized void deleteCachedFile() {
		RenRenGamesKitLogUtils.i("");
		try {
			// Writing an empty list instead of removing the file makes later reads return an empty
			// list rather than throw FileNotFoundException.
			saveRequestsCache(new ArrayList<String>());
		} catch (Exception e) {
			RenRenGamesKitLogUtils.e(e);
		}
	}

}
