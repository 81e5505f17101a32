/*
 * Computes lowercase hex digests of files and strings, and builds JPEG thumbnails for upload.
 * getMD5, getSHA1 and getSha256 each pass an algorithm name to getFileHash, which reads the file
 * in 1 KB chunks into a MessageDigest and formats the result with convertHashToString. Any failure
 * there gives null. The two getMD5Hash methods hash either the current millisecond count or a
 * given string, then left-pad the hex to 32 characters.
 */
package com.zalrotia.sdk.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import restmodule.models.LvgSettings;

public class FileUtils
{
	private final static String MD5 = "MD5";

	public static String getMD5(String filePath)
	{
		return getFileHash(filePath, MD5);
	}

	private final static String SHA1 = "SHA-1";

	public static String getSHA1(String filePath)
	{
		return getFileHash(filePath, SHA1);
	}

	private final static String SHA256 = "SHA-256";

	public static String getSha256(String filePath)
	{
		return getFileHash(filePath, SHA256);
	}

	/**
	 * The loop runs until read returns -1 and skips zero-length reads. An empty file gives the
	 * digest of no input, while a missing file or an unknown algorithm name gives null.
	 */
	private static String getFileHash(String filePath, String hashAlgName)
	{
		InputStream fis = null;

		String returnValue = "";

		try
		{
			fis = new FileInputStream(filePath);
		
			byte buffer[] = new byte[1024];
			MessageDigest digest = MessageDigest.getInstance(hashAlgName);
		
			int numRead = 0;
		
			while (numRead != -1)
			{
				numRead = fis.read(buffer);
		
				if (numRead > 0)
				{
					digest.update(buffer, 0, numRead);
				}
			}
		
			byte[] hashBytes = digest.digest();
		
			returnValue = convertHashToString(hashBytes);
			
			return returnValue;
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			// The stream is closed on both the return and the failure path, and close errors are
			// dropped so they cannot replace the result.
			try
			{
				if (fis != null)
					fis.close();
			}
			catch (Exception ex)
			{
			}
		}
	}

	private static String convertHashToString(byte[] hashBytes)
	{
		String returnVal = "";

		for (int i = 0; i < hashBytes.length; i++)
		{
			// Masking turns a signed byte into 0..255, and adding 0x100 forces three hex digits so
			// that substring(1) keeps exactly two. For example, 0x0a becomes "10a" and then "0a",
			// and -1 becomes 255, then "1ff", then "ff".
			returnVal += Integer.toString((hashBytes[i] & 0xff) + 0x100, 16).substring(1);
		}

		return returnVal.toLowerCase();
	}

	public static String getMD5Hash()
	{
		String returnHash = null;
		try
		{
			String time = String.valueOf(System.currentTimeMillis());

			MessageDigest digest = MessageDigest.getInstance("MD5");
			// The input is the decimal time in milliseconds, so two calls within the same
			// millisecond return the same hash.
			byte[] messageDigest = digest.digest(time.getBytes());
			BigInteger number = new BigInteger(1, messageDigest);
			String md5 = number.toString(16);

			// A signum of 1 keeps the number non-negative, but toString(16) drops leading zeros. A
			// digest starting with 0x00 gives 30 characters, and the loop adds two zeros.
			while (md5.length() < 32)
				md5 = "0" + md5;

			returnHash = md5;
		}
		catch (NoSuchAlgorithmException e)
		{
			returnHash = null;
		}
		return returnHash;
	}

	public static String getMD5Hash(String value)
	{
		String returnHash = null;
		try
		{
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// A null value throws here, because only NoSuchAlgorithmException is caught.
			byte[] messageDigest = digest.digest(value.getBytes());
			BigInteger number = new BigInteger(1, messageDigest);
			String md5 = number.toString(16);

			while (md5.length() < 32)
				md5 = "0" + md5;

			returnHash = md5;
		}
		catch (NoSuchAlgorithmException e)
		{
			returnHash = null;
		}
		return returnHash;
	}

	public static byte[] createThumbnailForUpload(File imageFile, LvgSettings lvgSettings)
	{
		Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
		// Returns null when the file cannot be decoded as an image.
		if (bitmap == null)
			return null;

		bitmap = ScalingUtils.createScaledBitmap(bitmap, lvgSettings.getThumbnailResolution().width, lvgSettings.getThumbnailResolution().height, ScalingUtils.ScalingLogic.CROP);
		ByteArrayOutputStream bStream = new ByteArrayOutputStream();
		// The JPEG is encoded at quality 90 and returned in memory, not written to disk.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bStream);
		return bStream.toByteArray();
	}
}
