/*
 * General-purpose helpers used across the app: array iteration, string checks and joining,
 * timestamp ids, file-name checks, recursive file search and deletion, stream copying, bitmap
 * downscaling and image sharing. Every member is static and works on its own arguments. The one
 * shared state is the date formatter behind the timestamp ids. The several overloads of the search
 * and join helpers only fill in defaults and hand off to a single working version.
 */
package com.elralio.nfdc;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

//常用工具函数
public class Fn {
	/**
	 * Walks an array from a start index to its end. There is no bounds check beyond hasNext, so
	 * calling next past the end throws ArrayIndexOutOfBoundsException, and a start beyond the
	 * length gives an iterator that is empty at once.
	 */
	public static class ArrIter<T> implements Iterator<T> {
		private int next=0;
		private T[] array;
		public ArrIter(T[] a,int start) {
			array=a;
			next=start;
		}
		public ArrIter(T[] a) {
			this(a,0);
		}
		@Override 
	    public boolean hasNext() {
			return (next<array.length);
		}
		@Override
	    public T next() {
			return array[next++];
		}
		@Override
	    public void remove() {
			throw new UnsupportedOperationException();	
		}
	}
	public static boolean empty(String s) {
		return s==null || s.equals("");
	}
	/**
	 * Returns the string form of the first argument that is non-null and non-empty, else "". For
	 * example, notEmpty(null, "", 5) returns "5".
	 */
	public static String notEmpty(Object...text) {
		for(Object o:text) {
			if(o!=null) {
				String t=o.toString();
				if(t!=null && !"".equals(t))return t;
			}
		}
		return "";
	}
	/**
	 * Produces a 17-digit id down to the millisecond. Two calls within the same millisecond give
	 * the same id.
	 */
	private static SimpleDateFormat sdfid=new SimpleDateFormat("yyyyMMddHHmmssSSS");
	public static String timeId() {
		return sdfid.format(new Date());
	}
	public static <T> Iterator<T> iter(T[] a) {
		return new ArrIter<T>(a);
	}
	/**
	 * A character class of / \ : ; ? * | < >. Pattern.quote keeps the backslash and the other
	 * characters literal inside the brackets.
	 */
	public static Pattern AvoidFileName=Pattern.compile("["+Pattern.quote("/\\:;?*|<>")+"]");
	public static boolean goodFileName(String name) {
		return !AvoidFileName.matcher(name).find();
	}
	private final static int BufSize=1024;
	// 遍历文件
	public static List<File> findFile(File dir,Pattern pattern,int level) {
		List<File> result=new ArrayList<>();
		File[] files=dir.listFiles();
		// listFiles returns null when dir is not a directory or cannot be read, and that case
		// yields an empty list.
		if(files!=null)for(File f:files) {
			if(f!=null) {
				if(f.isDirectory()) {
					if(level!=0) {
						result.addAll(findFile(f,pattern,level-1));
					}
				}
				else if(pattern==null || pattern.matcher(f.getAbsolutePath()).find()) {
					result.add(f);
				}
			}
		}
		return result;
	}
	public static List<File> findFile(File dir,Pattern pattern) {
		return findFile(dir,pattern,-1);
	}
	public static List<File> findFile(File dir,int level) {
		return findFile(dir,(Pattern)null,level);
	}
	public static List<File> findFile(File dir) {
		return findFile(dir,(Pattern)null,-1);
	}
	public static List<File> findFile(File dir,String pattern,int level) {
		return findFile(dir,pattern==null?null:Pattern.compile(pattern),level);
	}
	public static List<File> findFile(File dir,String pattern) {
		return findFile(dir,pattern,-1);
	}
	// 创建目录or生成文件到父目录
	public static boolean mkdirs(File dir) {
		dir.mkdirs();
		// Reports whether the directory exists afterwards, so a directory that already existed
		// also gives true.
		return dir.isDirectory();
	}
	public static boolean makeParent(File file) {
		// getParentFile returns null for a bare name with no parent, and mkdirs then throws
		// NullPointerException.
		return mkdirs(file.getParentFile());
	}
	// 删除目录or文件
	public static boolean delete(File dir) {
		// Empties the directory depth-first before deleting it. The final exists() check turns any
		// child that could not be removed into a false result.
		if(dir.isDirectory()) {
			File[] files=dir.listFiles();
			if(files!=null)for(File f:files) {
				if(f!=null) {
					if(f.isFile())f.delete();
					else delete(f);
				}
			}
		}
		dir.delete();
		return !dir.exists();
	}
	// 合并
	public static String join(Iterator<?> a,String sep) {
		// Elements go through StringBuilder.append(Object), so a null element shows as "null". For
		// example, [a,b,c] with "," gives "a,b,c", and an empty iterator gives "".
		if(a.hasNext()) {
			StringBuilder result=new StringBuilder();
			result.append(a.next());
			while(a.hasNext()) {
				result.append(sep);
				result.append(a.next());
			}
			return result.toString();
		}else return "";
	}
	public static String join(Iterable<?> a,String sep) {
		return join(a.iterator(),sep);
	}
	public static <T> String join(T[] a,String sep) {
		return join(iter(a),sep);
	}
	// 文件拷贝 
	public static void pipe(InputStream is,OutputStream os) throws IOException {
		int n;
		byte[] buffer=new byte[BufSize];
		// Copies until end of stream. Neither stream is closed here, so the caller owns both.
		while((n=is.read(buffer,0,BufSize))!=-1) {
			os.write(buffer,0,n);
		}
	}
	public static void pipe(InputStream is,File file) throws IOException {
		// Only the file stream opened here is closed. The input stream stays open for the caller.
		try(OutputStream os=new FileOutputStream(file)) {
			pipe(is,os);
		}
	}
	//缩放图片
	public static Bitmap shrink(Bitmap source,float shrink) {
		int x=source.getWidth();
		int y=source.getHeight();
		// A value above 1 is read as a target pixel length for the longer side and turned into a
		// ratio. For example, 2000x1000 with 500 gives 500/2000 = 0.25.
		if(shrink>1) {
			if(x>y) {
				shrink/=x;
			}else {
				shrink/=y;
			}
		}
		// A ratio of 1 or more returns the source unchanged. For example, 400x300 with a target of
		// 500 gives 1.25, so no enlargement happens.
		if(shrink>=1)return source;
		Matrix matrix = new Matrix();
		matrix.setScale(shrink,shrink);
		return Bitmap.createBitmap(source,0,0,x,y,matrix,true);
	}
	//分享图片 
	public static void shareImage(Context context,String title,File image) {
		Intent share=new Intent();
		share.setAction(Intent.ACTION_SEND);
		Uri uri=Uri.fromFile(image);
		share.putExtra(Intent.EXTRA_STREAM,uri);
		share.setType("image/*");
		context.startActivity(Intent.createChooser(share,title));
	}
}
