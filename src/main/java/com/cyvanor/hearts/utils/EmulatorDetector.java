/*
 * Classifies the device environment for the app. detectEmulator runs an ordered chain of checks
 * over Build fields, installed packages, file paths, system properties, kernel text and interface
 * addresses, and returns a short label for the first match. Otherwise it returns a root, test-key
 * or missing-store tag, possibly with a serial mismatch appended, or null. Two stack-scanning
 * checks keep hits in static flags that are never reset. primeDetection runs them along with
 * buildCallStack, so a hit seen at that point is still reported by later calls.
 */
package com.cyvanor.hearts.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.cyvanor.hearts.MainActivity;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public abstract class EmulatorDetector {
	/**
	 * Set by buildCallStack to the frames outside the allowed classes, outermost first, each
	 * followed by '>'. It is null until buildCallStack runs.
	 */
	public static String callStack;
	/**
	 * Caches isXposedInstalled's stack-scan hit: once true, it short-circuits every later call,
	 * and nothing here resets it.
	 */
	private static boolean hasGoldfishKernel = false;
	private static boolean hasTestNetworkAddress = false;

	/**
	 * Reads at most the first 1024 bytes of each readable file and reports true if that chunk
	 * contains "goldfish". If the read throws, the zero-filled buffer does not match.
	 */
	private static boolean hasEmulatorDrivers() {
		// Drivers
		File[] driver_files = {new File("/proc/tty/drivers"),
				               new File("/proc/cpuinfo")};

		for (File f : driver_files) {
			if (f.exists() && f.canRead()) {
				byte[] buffer = new byte[1024];
				try {
					InputStream x = new FileInputStream(f);
					x.read(buffer);
					x.close();
				} catch (Exception ignored) {}
				String values = new String(buffer);
				if (values.contains("goldfish"))
					return true;
			}
		}
		return false;
	}

	private static String getWrongIpAddress() {
		StringBuilder WifiInfo = new StringBuilder();
		try {
			// list the network interfaces via netcfg
			Process p = new ProcessBuilder("/system/bin/netcfg").directory(new File("/system/bin/")).redirectErrorStream(true).start();
			InputStream in = p.getInputStream();
			byte[] re = new byte[1024];
			int n;
			while ((n = in.read(re)) > 0) {
				WifiInfo.append(new String(re, 0, n));
			}
			in.close();
		} catch (Exception ignored) {}

		String wfi = WifiInfo.toString();
		if (wfi != null && !wfi.isEmpty()) {
			final String[] lines = wfi.split("\n");
			for (String line : lines) {
				if (line.contains("wlan0") || line.contains("tunl0") || line.contains("eth0")) {
					if (line.contains("10.0.2.15"))
						return "WrongIP";
				}
			}
		}
		return null;
	}

	/**
	 * A package counts as installed only if it has a launch intent that resolves to at least one
	 * default activity, so packages with no launcher entry read as absent.
	 */
	private static boolean isAppInstalled(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		Intent sIntent = pm.getLaunchIntentForPackage(packageName);
		return sIntent != null && !pm.queryIntentActivities(sIntent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	/**
	 * Names without a leading slash are relative, so File resolves them against the process's
	 * working directory.
	 */
	private static boolean anyFileExists(String[] filenames) {
		for (String s : filenames)
			if (new File(s).exists())
				return true;
		return false;
	}

	/**
	 * Scores one point per property. An entry with a null expected value scores whenever the read
	 * returns non-null; otherwise the read value must contain the expected text. For example,
	 * ro.hardware reading "goldfish_x86" adds 1. On SDK 26 and later every read is null, so the
	 * score is 0.
	 */
	private static int countEmulatorProps() {
		int score = 0;

		String [][]props = {
				{"init.svc.qemud", null},
				{"init.svc.qemu-props", null},
				{"qemu.hw.mainkeys", null},
				{"qemu.sf.fake_camera", null},
				{"qemu.sf.lcd_density", null},
				{"ro.bootloader", "unknown"},
				{"ro.bootmode", "unknown"},
				{"ro.hardware", "goldfish"},
				{"ro.kernel.android.qemud", null},
				{"ro.kernel.qemu.gles", null},
				{"ro.kernel.qemu", "1"},
				{"ro.product.device", "generic"},
				{"ro.product.model", "sdk"},
				{"ro.product.name", "sdk"}, 
				{"ro.serialno", null}
			};
		for (String []ps : props) {
			String s = getSystemProperty(ps[0]);
			if (ps[1] == null && s != null)
				++score;
			if (ps[1] != null && s != null && s.contains(ps[1]))
				++score;
		}

		return score;
	}

	/**
	 * Checks run in a fixed order and the first hit returns its label, so an earlier hit hides
	 * every later check. Any exception ends the scan, and its toString becomes the result.
	 */
	public static String detectEmulator(Context ctxt) {
		try {
			if (isXposedInstalled(ctxt))
				return "Xpose";
			if (Build.MODEL.contains("google_sdk"))                                        return "google_sdk";
			if (Build.MODEL.contains("AndyOS") || Build.PRODUCT.contains("AndyOS")
					|| Build.BRAND.contains("AndyOS") || Build.DEVICE.contains("AndyOS"))  return "Andy";
			if (Build.MODEL.toLowerCase().contains("windroy")
					|| Build.PRODUCT.toLowerCase().contains("windroy")
					|| Build.BRAND.toLowerCase().contains("windroy")
					|| Build.DEVICE.toLowerCase().contains("windroy"))                      return "Windroy";

			if (Build.DEVICE.equals("DuOS") || Build.PRODUCT.equals("duos_native"))        return "DuOS";
			if (Build.MODEL.toLowerCase().contains("droid4x"))                             return "droid4x";
			if (Build.MODEL.contains("Emulator"))                                          return "Emulator";
			if (Build.MODEL.contains("Android SDK built for x86"))                         return "SDK";
			if (Build.MANUFACTURER.contains("Genymotion"))                                 return "Genymotion";
			if (Build.HARDWARE.equals("goldfish"))                                         return "goldfish";
			if (Build.HARDWARE.equals("vbox86"))                                           return "vbox86";
			if (Build.PRODUCT.equals("sdk"))                                               return "sdk";
			if (Build.PRODUCT.equals("google_sdk"))                                        return "google_sdk";
			if (Build.PRODUCT.equals("sdk_x86"))                                           return "sdk_x86";
			if (Build.PRODUCT.equals("vbox86p"))                                           return "vbox86p";
			if (Build.BOARD.toLowerCase().contains("nox")
					|| Build.BOOTLOADER.toLowerCase().contains("nox")
					|| Build.HARDWARE.toLowerCase().contains("nox")
					|| Build.PRODUCT.toLowerCase().contains("nox"))                        return "nox";
			if (Build.FINGERPRINT.startsWith("generic"))                                   return "generic";
			if (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))   return "generic2";
			// On a hit, netcfg runs a second time and the result of that second run is returned.
			if (getWrongIpAddress() != null)                                               return getWrongIpAddress();
			if (isAppInstalled(ctxt, "com.google.android.launcher.layouts.genymotion"))    return "GenyClasses";
			if (isAppInstalled(ctxt, "com.bluestacks") || isAppInstalled(ctxt, "com.bluestacks.appmart")
					|| isAppInstalled(ctxt, "com.bluestacks.settings"))                    return "BluestacksClasses";
			if (isAppInstalled(ctxt, "com.uncube.account") && getSystemProperty("status.battery.level_raw") != null &&
					getSystemProperty("status.battery.level_raw").equals("50"))            return "BluestacksClasses";
			if (isAppInstalled(ctxt, "com.microvirt.installer") || isAppInstalled(ctxt, "com.microvirt.guide")
					|| isAppInstalled(ctxt, "com.microvirt.tools") || isAppInstalled(ctxt, "com.microvirt.download")
					|| isAppInstalled(ctxt, "com.microvirt.memuime") || isAppInstalled(ctxt, "com.microvirt.launcher")) return "MemuClasses";
			if (isAppInstalled(ctxt, "com.bignox.app") || isAppInstalled(ctxt, "com.vphone.helper"))       return "NoxClasses";
			if (isAppInstalled(ctxt, "com.android.ld.appstore"))                           return "LDPlayerClasses";
			if (anyFileExists(new String[]{"/dev/socket/genyd", "/dev/socket/baseband_genyd"})) return "GenyFiles";
			if (anyFileExists(new String[]{"fstab.andy", "ueventd.andy.rc"}))              return "AndyFiles";
			if (anyFileExists(new String[]{"fstab.nox", "init.nox.rc", "ueventd.nox.rc"})) return "NoxFiles";
			if (anyFileExists(new String[]{"/dev/socket/qemud", "/dev/qemu_pipe"}))        return "PipeFiles";
			if (anyFileExists(new String[]{"sdcard/Android/data/com.bluestacks.home",
					                       "mnt/windows/BstSharedFolder"}))                return "BluestacksFiles";
			if (hasEmulatorDrivers())                                                      return "EmuDrivers";
			// Needs both a prop score of at least 5 and an x86 file. The score is recomputed for
			// the label, so 6 matching props give "X86Props6".
			if (countEmulatorProps() >= 5 && anyFileExists(new String[]{"ueventd.android_x86.rc", "x86.prop",
					"ueventd.ttVM_x86.rc", "init.ttVM_x86.rc", "fstab.ttVM_x86",
					"fstab.vbox86", "init.vbox86.rc", "ueventd.vbox86.rc"}))               return "X86Props" + countEmulatorProps();
			if (getSystemProperty("status.battery.level_raw") != null && getSystemProperty("status.battery.level_raw").equals("50") &&
					getSystemProperty("net.dns1") != null && getSystemProperty("net.dns1").startsWith("10.0."))     return "FakeDNS";
			if (isParallelSpace())                                                         return "Parallel";
			// From here on, checks no longer return at once: code collects a tag that later
			// results can overwrite, and the serial checks may still append to it.
			String code = null;
			if (!isAppInstalled(ctxt, "com.android.vending") && !isAppInstalled(ctxt, "com.google.market") && !isAppInstalled(ctxt, "com.android.vending"))
				code = "NoMarket";

			// Root or test keys replace "NoMarket", so at most one tag survives.
			if (hasSuBinary())                                                             code = "Root";
			else if (hasTestKeys())                                                        code = "TestKeys";

			String bootSerial = getSystemProperty("ro.boot.serialno");
			// A boot serial that differs from Build.SERIAL and is not a placeholder is reported
			// together with the tag. For example, code "Root" and serial "X1" give
			// "Root|X1|Fake:".
			if (bootSerial != null && !bootSerial.isEmpty() && !bootSerial.equals(Build.SERIAL) &&
					                  !bootSerial.equalsIgnoreCase("unknown") && !bootSerial.startsWith("0123456789"))
				return (code != null ? code + "|" : "") + bootSerial + "|Fake:";

			// Reached only when the boot-serial check did not return. On SDK 26 and later both
			// reads are null, so code alone is returned.
			String prodSerial = getSystemProperty("ro.serialno");
			if (prodSerial != null && !prodSerial.isEmpty() && !prodSerial.equals(Build.SERIAL) &&
					                  !prodSerial.equalsIgnoreCase("unknown") && !prodSerial.startsWith("0123456789"))
				return (code != null ? code + "|" : "") + prodSerial + "|Fake:";

			return code;
		} catch (Exception e) {
			return e.toString();
		}
	}

	/**
	 * Reads a property by reflection on SystemProperties. On SDK 26 and later it returns null
	 * without trying, and any reflection failure also yields null, which callers treat as an
	 * absent property.
	 */
	private static String getSystemProperty(String property) {
		if (Build.VERSION.SDK_INT >= 26)
			return null;
		try {
			Class<?> clazz = Class.forName("android.os.SystemProperties");
			Method method = clazz.getMethod("get", String.class);
			return (String) method.invoke(clazz, property);
		} catch (Exception ignored) {}
		return null;
	}

	/**
	 * Runs the stack-based checks from the caller's stack, so their sticky flags and callStack
	 * reflect this entry point. Exceptions are swallowed so that priming cannot break the caller.
	 */
	public static void primeDetection(Context ctxt) {
		try {
			isXposedInstalled(ctxt);
			isParallelSpace();
			buildCallStack();
		} catch (Exception ignored) {}
	}
	
	private static boolean hasSuBinary() {
        // If PATH is unset, getenv returns null and split throws. Inside detectEmulator, that
        // exception's text becomes the result.
        String[] paths = System.getenv("PATH").split(":");
        for (String path : paths)
            if (new File(path, "su").exists())
                return true;
        return false;
    }

    private static boolean hasTestKeys() {
        String tags = Build.TAGS;
        return tags != null && tags.contains("test-keys");
    }

	/**
	 * Walks the stack from innermost to outermost and prepends each frame, so callStack ends up
	 * outermost first. Frames of listed classes, with any nested-class suffix stripped, add only a
	 * bare '>', and add nothing before the first unlisted frame. If no frame is unlisted, the
	 * result is ">".
	 */
	private static void buildCallStack() {
		StackTraceElement[] stackTraceElements = new Exception().getStackTrace();
		List<String> allowedClasses = Arrays.asList("android.app.Activity",
													"android.app.ActivityThread",
													"android.app.Instrumentation",
													"android.app.servertransaction.LaunchActivityItem",
					"android.app.servertransaction.TransactionExecutor",
					"android.app.servertransaction.ActivityRelaunchItem",
					"android.os.Handler",
					"android.os.Looper",
													"com.android.internal.os.RuntimeInit",
													"com.android.internal.os.Zygote",
													"com.android.internal.os.ZygoteInit",
													"dalvik.system.NativeStart",
													"java.lang.reflect.Method",
													EmulatorDetector.class.getName(),
													MainActivity.class.getName());
		callStack = "";
		for (StackTraceElement e : stackTraceElements) {
			String cls = e.getClassName();
			if (cls != null && cls.indexOf('$') > 0) // strip the nested class suffix
				cls = cls.substring(0, cls.indexOf('$'));
			if (cls == null || !allowedClasses.contains(cls))
				callStack = e + ">" + callStack;
			else if (!callStack.isEmpty())
				callStack = ">" + callStack;
		}
		if (callStack.isEmpty())
			callStack = ">";
	}

	/**
	 * Reverses the characters inside every second block of four (indices 4–7, 12–15, ...), so
	 * "abcdefgh" becomes "abcdhgfe". Where the mirrored index passes the end of the string, the
	 * original character is kept.
	 */
	private static String unscramble(String s) {
		String c = "";
		for (int i = 0; i < s.length(); i++) {
			int j = i;
			if (i/4 % 2 != 0)
				j = i + 3 - (i % 4) * 2; // reverse every second block of 4 characters
			if (j < s.length())
				c += s.charAt(j);
			else
				c += s.charAt(i);
		}
		return c;
	}

	/**
	 * Returns true once any frame's class or file name contains "doubleagent", and caches the hit
	 * so later calls skip the scan.
	 */
	private static boolean isParallelSpace() {
		if (hasTestNetworkAddress)
			return true;

		for (StackTraceElement e : new Exception().getStackTrace()) {
			if ((e.getClassName() != null && e.getClassName().contains("doubleagent")) ||
					(e.getFileName() != null && e.getFileName().contains("doubleagent"))) {
				hasTestNetworkAddress = true;
				return true;
			}
		}

		return false;
	}

	/**
	 * Checks the cached flag first, then the current stack for the unscrambled name, then tries to
	 * load a class by that name from a matching jar in /system/framework. Only a stack hit is
	 * cached, so the jar load repeats on each call. It uses the app's private "dex" directory and
	 * swallows any Throwable.
	 */
	public static boolean isXposedInstalled(Context ctxt) {
		if (hasGoldfishKernel)
			// found in the call stack earlier
			return true;

		String jarname = unscramble("XposrBdeidge");

		// look for it in the call stack
		for (StackTraceElement e : new Exception().getStackTrace()) {
			if ((e.getClassName() != null && e.getClassName().contains(jarname)) ||
					(e.getFileName() != null && e.getFileName().contains(jarname))) {
				hasGoldfishKernel = true;
				return true;
			}
		}

		// try to load the class from the framework jar
		try {
			File libfile = new File("/system/framework/" + jarname + ".jar");
			if (libfile.exists()) {
				File dex = ctxt.getDir("dex", 0);
				DexClassLoader cl = new DexClassLoader(libfile.getPath(), dex.getPath(), null, ClassLoader.getSystemClassLoader());
				Class xposed = cl.loadClass("de.robv.android.xposed." + jarname);
				if (xposed != null)
					return true;
			}
		} catch (Throwable ignored) {}

		return false;
	}
}
