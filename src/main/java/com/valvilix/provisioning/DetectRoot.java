/*
 * Runs a root check, usually on a background thread, and publishes the result in the static
 * isRooted: 3 until the run finishes, then 1 or 2. The device counts as rooted if the build tags
 * contain test-keys, any listed su file exists, or running which su prints a line. The checks run
 * in that order and stop at the first hit.
 */
package com.valvilix.provisioning;

import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class DetectRoot implements Runnable {
	/**
	 * Readers should treat 3 as not yet known, because run sets 1 or 2 only after all checks
	 * finish.
	 */
	public static int isRooted = 3;//unknown

	@Override
	public void run() {
		long timeStarted = System.currentTimeMillis();
		if (isDeviceRooted()) {
			isRooted = 1;//rooted
		} else {
			isRooted = 2;//unrooted
		}
		long timeEnd = System.currentTimeMillis();
		Log.d("ng", "Time taken to detect root =" + (timeEnd - timeStarted) + "and answer is "+isRooted);
	}

	/* Detect root functions start */
	public boolean isDeviceRooted() {
		return checkRootMethod1() || checkRootMethod2() || checkRootMethod3();
	}

	private boolean checkRootMethod1() {
		boolean status =  false;
		try{
			String buildTags = Build.TAGS;
			if(buildTags!=null && buildTags.contains("test-keys")){
				status=true;
			}
		}catch(Exception ex){
			Log.e("ng", "Provisioning init exception:" + Log.getStackTraceString(ex));
		}
		return status;
	}

	/**
	 * status starts true so the loop can return it at the first existing path, and it becomes
	 * false once every path has been checked.
	 */
	private boolean checkRootMethod2() {
		boolean status =  true;
		try{
			boolean file = false;
			String[] paths = { "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su",
					"/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su" };
			for (String path : paths) {
				file = new File(path).exists();
				if (file) {
					return status;
				}
			}
			status = false;
		}catch(Exception ex){
			Log.e("ng", "Provisioning init exception:" + Log.getStackTraceString(ex));
			status = false;
		}
		return status;
	}

	/**
	 * Only the first output line matters: any line counts as su being found. If the which binary
	 * is absent, exec throws and the result is false. The process is destroyed in every case.
	 */
	private boolean checkRootMethod3() {
		boolean status =  true;
		Process process = null;
		try {
			process = Runtime.getRuntime().exec(new String[]{ "/system/xbin/which", "su" });
			BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line = in.readLine();
			if(line==null){
				status = false;
			}
			
		} catch (Throwable ex) {
			status = false;
		} finally {
			if (process != null){
				try{
					process.destroy();
				}catch(Exception ex){
					Log.e("ng", "Provisioning init exception:" + Log.getStackTraceString(ex));
					status = false;
				}
			}
		}
		return status;
	}
}
