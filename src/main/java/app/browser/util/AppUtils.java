/*
 * Static helpers for the browser: URL normalization, resolution and host comparison, cache file
 * naming, ad and widget URL matching, 12/24-hour time formatting and parsing, gzip and plain file
 * copying, and Android checks for connectivity, free storage and the Wi-Fi-only setting. One
 * static debugEnabled flag, set through setDebugEnabled, gates every log helper and the exception
 * log file, so nothing is written until it is turned on. toCacheFileName builds on checksum and
 * getFileExtension, and isPlainWebUrl runs input through getNormalizeUrl before matching. The time
 * formatters are static and shared by all callers.
 */
package app.browser.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.miretec.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.IDN;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class AppUtils {
	
	
	public static void setDebugEnabled(boolean flag , String fullDownloadDir){
		debugEnabled = flag;
		if(debugEnabled == true){
			new File(fullDownloadDir + "_debug");
		}
	}
	
	/**
	 * Read by every log helper and by writeExceptionLog, and by CacheFileManager through
	 * isDebugEnabled to decide whether plain-text index copies are kept.
	 */
	private static boolean debugEnabled = false;
	
	//時刻の表示のフォーマット用
	private static final SimpleDateFormat timeFormat12h = new SimpleDateFormat("hh:mm aaa");
	/**
	 * Unlike the time format, this one prints the am/pm marker after the month and day, with no
	 * hour.
	 */
	private static final SimpleDateFormat monthDayFormat = new SimpleDateFormat("MM/dd aaa");
	private static final SimpleDateFormat timeFormat24h = new SimpleDateFormat("HH:mm:ss");
	
	/**
	 * Compares the local year, month and day-of-month of dTime with cTime through the deprecated
	 * Date getters, so the device time zone sets the day boundary; the same day gives a 12-hour
	 * time, any other day the month/day form.
	 */
	public static String formatDateOrTime(long dTime,long cTime){
		Date d1 = new Date(dTime);
		Date d2 = new Date(cTime);
		if(d1.getYear() == d2.getYear() && d1.getMonth() == d2.getMonth() && d1.getDate() == d2.getDate() ){
			return timeFormat12h.format(d1);
		}else{
			return monthDayFormat.format(d1);			
		}
	}
	public static String formatTime24h(long time){
		Date d1 = new Date(time);
		return timeFormat24h.format(d1);
	}
	
	
	public static boolean isDebugEnabled(){
		return debugEnabled;
	}
	
	/**
	 * Streams in into a new gzip file at out in 4 KB chunks, overwriting out; closing the gzip
	 * stream at the end of the try block writes its trailer, so out is complete only after the
	 * method returns.
	 */
	public static void gzipCompress(File in,File out) throws IOException{
		try (BufferedInputStream iStream = new BufferedInputStream(new FileInputStream(in));
				GZIPOutputStream gzOut = new GZIPOutputStream(
						new BufferedOutputStream(new FileOutputStream(out)))) {
			byte buffer[] = new byte[4096];
			int n;
			while((n = iStream.read(buffer)) != -1) gzOut.write(buffer,0,n);
		}
	}

	/**
	 * Reverses gzipCompress in 4 KB chunks, overwriting out; input that is not gzip data fails
	 * with an IOException when the gzip stream is opened.
	 */
	public static void gzipDecompress(File in,File out) throws IOException{
		try (GZIPInputStream gzIn = new GZIPInputStream(
				new BufferedInputStream(new FileInputStream(in)));
				BufferedOutputStream oStream = new BufferedOutputStream(new FileOutputStream(out))) {
			byte buffer[] = new byte[4096];
			int n;
			while((n = gzIn.read(buffer)) != -1) oStream.write(buffer,0,n);
		}
	}
	
	
	/**
	 * Expects the layout formatTime12h writes: two-digit hour, one separator, two-digit minutes,
	 * then the suffix, e.g. "07:30pm" → {19, 30} and "12:15am" → {0, 15}. Hour 12 is first set to
	 * 0 so noon gives 12 and midnight 0; any suffix other than exactly "pm" counts as am, and too
	 * short a string throws StringIndexOutOfBoundsException.
	 */
	public static int[] parseTime(String time){
		int h1 = Integer.parseInt(time.substring(0,2)); 
		int m1 = Integer.parseInt(time.substring(3,5));
		String ampm = time.substring(5);
		
		if(h1==12){
			h1=0;
		}
		
		if("pm".equals(ampm)){
			return new int[]{h1+12,m1};
		}else{
			return new int[]{h1,m1};
		}
	}

	/**
	 * Inverse of parseTime for h from 0 to 23: hours of 12 and up take "pm" and drop by 12, hour 0
	 * prints as 12, and both fields are zero-padded, e.g. (0, 5) → "12:05am" and (13, 7) →
	 * "01:07pm".
	 */
	public static String formatTime12h(int h,int m){
		String ampm = null;
		if(h < 12){
			ampm = "am";
		}else{
			h = h - 12;
			ampm = "pm";
		}
		
		String h1 = null;
		if(h==0){
			h1 = "12";
		}else if(h < 10){
			h1 = "0" + h;
		}else{
			h1 = "" + h;
		}
		String m1 = null;
		if( m < 10 ){
			m1 = "0" + m;
		}else{
			m1 = "" + m;
		}
		return h1 + ":" + m1 + ampm;
	}
	
	//ある文字列のチェックサムを算出する
	public static String checksum(String s){
		// Weights each char by the square of its 1-based position and sums in an int, then keeps
		// the last 10 characters of a zero-padded string, e.g. "ab" → 1·97 + 4·98 = 489 →
		// "0000000489"; a long string can overflow to a negative sum, whose "-" then sits inside
		// those 10 characters.
		if(s==null)return "";

		int sum = 0;
		for(int i=0;i<s.length();i++){
			sum += (i+1) * (i+1) * s.charAt(i);
		}
		String sum1 = "0000000000" + sum;
		return sum1.substring(sum1.length()-10);

	}
	
	//ディレクトリを作成する
	public static boolean ensureDirectory(String dirName){
		// Returns true for any existing path, even a plain file; otherwise reports whether mkdirs
		// created it along with missing parents.
		File d = new File(dirName);
		if( d.exists() ){
			return true;
		}
		return d.mkdirs();
	}
	
	
	/**
	 * Builds a fresh formatter from the caller's pattern on each call, so an invalid pattern
	 * throws IllegalArgumentException here.
	 */
	public static String formatDate(Date d,String format){
		SimpleDateFormat formatter = new SimpleDateFormat( format ); 
		return formatter.format( d );
	}
	
	//URLからホスト名を抽出する（先頭の"www."は除く）
	public static String getHostFromUrl(String strUrl){
		try {
			URI uri = new URI(strUrl);
			String domain =  uri.getHost();
			if( domain == null){
				return null;
			}else{
				return domain.replaceAll("^www\\.","");
			}
		} catch (URISyntaxException e) {
			AppUtils.logDebugWithError("AppUtils.getHostFromUrl", "strUrl" + strUrl ,e);
		}
		return null;
	}
	
	public static String toCacheFileName(String url) throws MalformedURLException{
		// The literal text "null" returns before URL parsing; any other unparsable text throws
		// MalformedURLException.
		if( "null".equals(url) ){
			return "null";
		}
		URL url1  = new URL(url);

		StringBuilder saveFile = new StringBuilder();
		
		String host = url1.getHost();
		String fileName = url1.getPath();
		saveFile.append(host);
		saveFile.append("_");
		saveFile.append( checksum(url1.toString()) );//ファイル名が衝突する場合対策
		saveFile.append("_");

		//パスの最後の"/"以降をファイル名とする
		int i1 = fileName.lastIndexOf("/");
		// An empty path or one ending in "/" leaves an empty segment, so the name so far ends in
		// "_".
		if(i1 != -1){
			fileName = fileName.substring( i1+1 ).toLowerCase();
		}

		if( fileName.length() > 100){
			fileName = fileName.substring(0,100);
		}
		saveFile.append(fileName);
		
		// The checksum and its two underscores put any dot in the host more than 10 characters
		// from the end, outside getFileExtension's window, so only a dot in the last segment can
		// count; an empty segment therefore gets ".html".
		if(getFileExtension( saveFile.toString() ) == null){ //ファイル名が.***で終わらない場合は
			saveFile.append(".html");     //ファイル名の末尾に.htmlを追加する
		}
		
		//ファイル名に使えない文字の置換表
		String[] ngTable = {
			"\\","[y]",
			"/"  ,"[s]",
			":"  ,"[c]",
			"*"  ,"[t]",
			"?"  ,"[q]",
			"\""  ,"[b]",
			"<"  ,"[l]",
			">"  ,"[g]",
			"|"  ,"[o]",
			"%"  ,"[p]",
			";"  ,"[m]",
			"="  ,"[e]",
		};
		
		String result = saveFile.toString();
		// Pairs apply in order, each character replaced by its bracketed code, e.g. "a?b=1" →
		// "a[q]b[e]1"; the codes use none of the replaced characters, so a later pair never
		// rewrites an earlier result.
		for(int i=0;i<ngTable.length;i+=2){
			result = result.replace(ngTable[i], ngTable[i+1]);
		}

		return result;
	}
	
	//キャッシュファイル名をチェックサムと拡張子だけの形に変換する
	public static String getCacheFileName(String url) throws MalformedURLException{
		// Keeps only the extension of the toCacheFileName result behind a fixed prefix, so URLs
		// with the same extension give the same name; no extension, as for the literal "null",
		// gives the .html form.
		String fileName = toCacheFileName(url);
		String ext = getFileExtension(fileName);
		
		if(ext != null){
			return "_0000000000."+  ext; 
		}else{
			return "_0000000000"+".html";
		}
	}
	
	//例外をログファイルに記録する
	public static void writeExceptionLog(String dir, String message,String fullUrl,Throwable e){
		// Does nothing unless debugging is on; then appends to _exception.log in dir a header with
		// message and current time, the URL, the throwable and its stack frames one per line, and
		// a blank separator. IOExceptions are logged, not thrown.
		try {
			if(debugEnabled==false)return;
			String logFile = null;
			// The separator is added only when dir lacks a trailing slash, so "a/" and "a" give
			// the same path.
			if(dir.endsWith("/")){
				logFile = dir + "_exception.log";
			}else{
				logFile = dir + "/_exception.log";
			}
			PrintWriter out = new PrintWriter(new BufferedWriter( new FileWriter(logFile,true) ) );
			out.println( "----------"+message+ " "+ new Date()  + "----------" );
			out.println(fullUrl);
			if(e==null){
				out.println("Exception情報を取得できません。");
			}else{
				out.println( e );
				//スタックトレース
				StackTraceElement[] eList = e.getStackTrace();
				for(StackTraceElement e1 : eList ){
					out.println( e1 );
				}
			}
			out.println("");
			out.close();
		} catch (IOException e1) {
			AppUtils.logInfoWithError("AppUtils.writeException", "message=" + fullUrl + "throwable=" + e, e1);
		}
	}
	
	/**
	 * Copies in 1 KB chunks, creating or truncating fileOut; the finally block closes whichever
	 * streams were opened, on success or failure, and the caught exception is rethrown as is.
	 */
	public static void copyFile(String fileIn ,String fileOut) throws IOException{
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(new File(fileIn));
			out = new FileOutputStream(new File(fileOut));
			byte[] buf = new byte[1024];
			while(true){
				int r = in.read(buf);
				if( r == -1 ){
					break;
				}
				out.write(buf,0,r);
			}
		} catch (Exception e) {
			throw e;
		}finally{
			if(in != null){ in.close(); }
			if(out !=null){ out.close(); }
		}
	}
	
	public static boolean isAdUrl(String url){
		if(url == null) return false;
		
		String url1 = url.toLowerCase();
		if(url1.matches("^http[s]*:.*/ads/.*")){
			return true;
		}else if( url1.matches("^http[s]*://.*\\.googlesyndication\\.com/.*") ){
			return true;
		}else if( url1.matches("^http[s]*://.*\\.doubleclick.net/.*")        ){
			return true;
		}else if( url1.matches("^http[s]*://.*adrequest\\.js"    )           ){
			return true;
		}else if( url1.matches("^http[s]*://.*\\.ov\\.yahoo\\.co\\.jp/.*" )){
			return true;
		}else if( url1.matches("^http[s]*://bc\\.geocities\\.yahoo\\.co\\.jp/.*" )){
			return true;
		}else if( url1.matches("^http[s]*://adm\\.shinobi\\.jp/.*"              )){
			return true;
		}else if( url1.matches("^http[s]*://ad\\.smaad\\.jp/.*"                 )){
			return true;
		}else if( url1.matches("^http[s]*://.*\\.cxense\\.com/.*"              )){
			return true;
		}else if( url1.matches("^http[s]*://.*\\.advg\\.jp/.*"              )){
			return true;
		}else if( url1.matches("^http[s]*://apvdr\\.com/.*"              )){
			return true;
		}else if( url1.matches("^http[s]*://www\\.youtube\\.com/embed/.*"              )){// youtubeの埋め込み
			return true;
		}else if( url1.matches("^http[s]*://b\\.st-hatena\\.com/js/bookmark_button\\.js.*"  )){// はてなブックマークボタン
			return true;
		}else if( url1.matches("http[s]*://b\\.st-hatena\\.com/js/bookmark_button_wo_al.js"  )){
			return true;
		}else if( url1.matches("^http[s]*://www\\.facebook\\.com/plugins/like\\.php.*" )){//facebook like button
			return true;
		}else if( url1.matches("^http[s]*://platform.twitter.com/widgets.js.*" )){//twitter widget
			return true;
		}else if( url1.matches("^http[s]*://plusone.google.com/_/\\+1/fastbutton.*" )){//google +1 button
			return true;
		}
		return false;
	}

	//youtube、facebook、mixi以外のURLかどうかを判定する
	public static boolean isPlainWebUrl(String url){
		// Normalizing first means a URL embedded in surrounding text is still checked, and
		// unparsable or null input gives false; matching is case-sensitive and returns false for
		// the listed host patterns, true for everything else.
		url = getNormalizeUrl(url);
		if(url==null){
			return false;
		}
		
		if( url.matches("^http[s]*://(www|m).youtube.com/.*" ) ){
			return false;
		}else if( url.matches("^http[s]*://(www|m).facebook.com/.*" ) ){
			return false;
		}else if( url.matches("^http[s]*://mixi.jp/.*" ) ){
			return false;
		}
		return true;
	}
	
	
	//マルチバイト文字のHTML参照をデコードする
	public static String decodeNumericEntities(String src) {
		// Replaces decimal (&#65; → "A") and hex (&#x41; → "A") character references one by one,
		// casting each value to char. Any exception, such as a number too large for int or a null
		// src, returns the input unchanged.
		try {
			Matcher m = 
				Pattern.compile("&#(\\d+);|&#[xX]([\\da-fA-F]+);").matcher(src);
			StringBuffer result = new StringBuffer();
			while(m.find()) {
				Character replacement;
				if(m.group(1) != null) { // 10進数(&#nnn;)の場合
					replacement = Character.valueOf((char) Integer.parseInt(m.group(1)));
				}else{ // 16進数の場合
					replacement = Character.valueOf((char) Integer.parseInt(m.group(2), 16));
				}
				// appendReplacement treats "$" and "\" in its replacement as group references and
				// escapes, so decoding &#36; would throw without quoteReplacement.
				m.appendReplacement(result, Matcher.quoteReplacement(replacement.toString()));
			}
			m.appendTail(result);
			return result.toString();
		} catch(Exception e) {
			return src;
		}
	}

	
	
	/**
	 * The *WithError variants and logInfo/logDebug all write at info level; each helper returns at
	 * once unless debugEnabled is set.
	 */
	public static void logInfoWithError(String tag,String message,Throwable t){
		if(debugEnabled==false)return;
		Log.i(tag,message,t);
	}
	
	public static void logDebugWithError(String tag,String message,Throwable t){
		if(debugEnabled==false)return;
		Log.i(tag,message,t);
	}
	
	public static void logInfo(String tag,String message){
		if(debugEnabled==false)return;
		Log.i(tag,message);
	}
	
	public static void logDebug(String tag,String message){
		if(debugEnabled==false)return;
		Log.i(tag,message);
	}
	
	public static void logWarning(String tag,String message){
		if(debugEnabled==false)return;
		Log.w(tag,message);
	}
	
	/**
	 * フォルダと、フォルダ直下のすべてのファイルを削除する
	 * @param path
	 */
	public static void deleteRecursively(String path){
		// Deletes only the directory's direct children, one level deep, then the directory itself;
		// a missing path or a plain file is left alone, and failed deletes are not reported.
		File d = new File(path);
		if(d.exists()==true && d.isDirectory()==true){
			//ファイルをすべて削除する
			File[] children = d.listFiles();
			if(children != null){
				for(File f :children){
					f.delete();
				}
				//フォルダを削除する
				d.delete();
			}
		}
	}
	
	/**
	 * True only when an active network exists and reports connected; with no active network
	 * getActiveNetworkInfo gives null, hence false.
	 */
	public static boolean isOnline(Context context){
        ConnectivityManager cm = (ConnectivityManager) context
        .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null &&  ni.isConnected();
	}
	
	public static boolean hasFreeStorage(String fullDownloadDir){
		// Free space on the external storage root is block size times available blocks, cut down
		// to whole MiB; below 100 returns false, e.g. 4096-byte blocks × 25,600 free = 100 MiB →
		// true.
		StatFs romStatFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
		final long freespace =  romStatFs.getBlockSizeLong() * romStatFs.getAvailableBlocksLong() / 1024L / 1024L;
		if(freespace < 100){
			return false;
		}else{
			return true;
		}
	}
	
	public static boolean canDownloadOnCurrentNetwork(Context context){
		ConnectivityManager cm = (ConnectivityManager) context
		.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Refuses only one case: the Wi-Fi-only preference (false when unset) is on and a
		// connected network is not Wi-Fi. No network or a disconnected one still returns true,
		// leaving that failure to the caller.
		NetworkInfo ni = cm.getActiveNetworkInfo();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean wifionly =    prefs.getBoolean(     context.getString(R.string.pref_wifionly_key) , false);
		// wifi以外が無効で現在wifi以外で接続しているかをチェックしている
		if(wifionly == false || ni == null || ni.isConnected()==false ||  ni.getType()==ConnectivityManager.TYPE_WIFI){
			return true;
		}else{
			return false;
		}
	}
	
	public static String[] splitFragment(String url){
		String[] r = new String[2];
		
		int n = url.indexOf("#");
		if(n>0){
		  r[0] = url.substring(0,n);
		  r[1] = url.substring(n);
		}else{
		  r[0] = url;
		  r[1] = "";
		}
		return r;
	}
	
	/**
	 * URLのパスの拡張子を返す
	 * "."が存在しない場合はnullを返す
	 * @param fileName
	 * @return
	 */
	public static String getUrlExtension(String fileName) throws MalformedURLException{
		// Parses the whole string as a URL, so a bare file name throws MalformedURLException; only
		// the path is examined.
		return getUrlExtension(new URL(fileName));
	}

	/**
	 * 例 image.PNG → png
	 * @param fileName
	 * @return 拡張子、拡張子が無い場合はnull
	 */
	public static String getFileExtension(String fileName){
			// Text after the last dot counts only when it has at most 8 characters, e.g. "a.jpeg"
			// → "jpeg" but "a.verylongext" → null, and a trailing dot gives "". The dot can sit in
			// a directory name: "/v1.2/file" → "2/file".
			int idot = fileName.lastIndexOf(".");
			//ピリオドが存在しないか、ピリオドが末尾から10文字以上前にある場合は拡張子ではない。
			if( idot == -1 || fileName.length() - idot >= 10){ 
				return null;
			}else{
				return fileName.substring(idot+1).toLowerCase();
			}
	}
	/**
	 * Uses only getPath, so a dot in the query or fragment, as in "?f=a.png", is ignored.
	 */
	public static String getUrlExtension(URL url){
		return getFileExtension( url.getPath() );
	}
	
	/**
	 * An interrupt ends the wait early and the exception is swallowed, so callers cannot tell a
	 * short sleep from a full one.
	 */
	public static void sleep(int millis)
	  {
	    try
	    {
	      Thread.sleep(millis);
	    }
	    catch (InterruptedException e)
	    {
	    }
	  }
	
	public static void showLongToast(Context context , String message){
		Toast notice = Toast.makeText(context , message , Toast.LENGTH_LONG);
		notice.show();
	}
	public static void showShortToast(Context context , String message){
		Toast notice = Toast.makeText(context , message , Toast.LENGTH_SHORT);
		notice.show();
	}
	
	/**
	 * ACTION_SENDTO with a mailto URI limits handlers to mail apps; startActivity throws
	 * ActivityNotFoundException when none is installed.
	 */
	public static void sendFeedbackMail(Activity activity , String subject , String text){
        activity.startActivity(new Intent(Intent.ACTION_SENDTO,Uri.parse("mailto:feedback@mail.example"))
        .putExtra(Intent.EXTRA_SUBJECT,subject)
        .putExtra(Intent.EXTRA_TEXT,text)
        );
	}
	
	//国際化ドメイン名をASCII表記に変換する
	@TargetApi(9)
	private static String toAsciiHost(String host){
		// Receives the whole authority from getNormalizeUrl, so a port or user info goes through
		// IDN.toASCII with the host; IDN throws IllegalArgumentException for labels it rejects.
		return IDN.toASCII(host);
	}


	
	/**
	 * URLをスキーマ、ホスト名、パス、クエリーから組み立て直して正規化する
	 * @param strUrl
	 * @return 正規化したURL、解析できない場合はnull
	 */
	public static String getNormalizeUrl(String strUrl){
		String strResult ="";
		try{
			if(strUrl==null){
				return null;
			}
			// replaceFirst takes a regex; this removes a fixed marker, with its surrounding
			// spaces, only when it ends the string.
			strUrl = strUrl.replaceFirst(" #yahoobrowser $", "");
			if(!strUrl.startsWith("http://") && !strUrl.startsWith("https://")){//文字列の途中にURLがある場合はURL以降を取り出す
				int idx = strUrl.indexOf("http://");
				if(idx>0){
					strUrl = strUrl.substring(idx);
				}
				
				idx = strUrl.indexOf("https://");
				if(idx>0){
					strUrl = strUrl.substring(idx);
				}
			}
			URI uri = new URI(strUrl); 
			
			//スキーマ
			if (uri.getScheme() != null) {
				// A relative reference has no scheme or authority, so only its path and query come
				// back.
				strResult += uri.getScheme() + "://";
			}
			
			//ホスト名とポート番号
			if (uri.getAuthority() != null) {
				strResult += toAsciiHost(uri.getAuthority());//ASCIIコードに変換
			}

			//パスの部分
			if (uri.getRawPath() != null) {
				strResult += uri.getRawPath();
			}

			//クエリー
			if (uri.getRawQuery() != null) {
				strResult += "?" + uri.getRawQuery();
			}
			
		}catch (URISyntaxException e) {
			AppUtils.logDebugWithError("AppUtils.getNormalizeUrl", "strUrl=" + strUrl, e);
			strResult = null;
		}
		return strResult;
	}
	
	private static String getBaseDomain(String strHost){
		if(strHost.length()<=6){
			return strHost;
		}
		int idx = strHost.lastIndexOf("." , strHost.length() - 6 -1);  //末尾6文字(.co.jpなど)より前の"."以降を返す
		return strHost.substring(idx+1);
	}
	public static boolean isSameDomain(String url1,String url2){
		try {
			String domain1 = new URL(url1).getHost();
			String domain2 = new URL(url2).getHost();
			String largeDomain;
			String smallDomain;
			if(domain1.length()>=domain2.length()){
				largeDomain = domain1;
				smallDomain = domain2;
			}else{
				largeDomain = domain2;
				smallDomain = domain1;
			}
			return largeDomain.endsWith(getBaseDomain(smallDomain)) ;
		} catch (Exception e) {
			logInfoWithError("AppUtils.isSameDomain", "url1=" + url1 + "," + "url2=" + url2, e);
			return false;
		}
	}
	//相対URLを絶対URLに変換する
	public static String getAbsoluteUrl(String baseUrl,String sotaiUrl){
		String result = null;
		try{
			sotaiUrl = sotaiUrl.trim();

			if(sotaiUrl.length()==0){
				return null;
			}
			
			URI uri = new URI(sotaiUrl).normalize();
			
			//絶対URL表記でない場合はベースURLを基準に絶対URLに変換する
			if(!uri.isAbsolute()){
				uri = new URI(baseUrl).resolve(uri);
			}
			result = uri.toString();
			
			if(uri.getPath().equals("")){
				result += "/";
			}

			// Entities are unescaped after resolution, so "&amp;" inside an href ends up as "&".
			result = unescapeHtml(result);
			
			//スラッシュが1つだけの"http:/"を補正する
			result = result.replaceAll("http:/(?!/)","http://");
			
						
		}catch( Exception e){
			logWarning("AppUtils.getZettaiUrl", "相対ＵＲＬを絶対ＵＲＬに変換できませんでした。[例外=" + e + "][baseUrl=" + baseUrl + ", sotaiUrl=" + sotaiUrl + "]");
			result = null;
		}
		return result;
	}
	
	/**
	 * Replaces five named entities in a fixed order, &amp; first, with &nbsp; becoming an ordinary
	 * space; other entities are left alone and null passes through.
	 */
	public static String unescapeHtml(String strResult){
		if(strResult==null)return strResult;
		strResult = strResult.replaceAll("\\&amp\\;","&");
		strResult = strResult.replaceAll("\\&quot\\;","\"");
		strResult = strResult.replaceAll("\\&lt\\;","<");
		strResult = strResult.replaceAll("\\&gt\\;",">");
		strResult = strResult.replaceAll("\\&nbsp\\;"," ");
		return strResult;
	}
	
	/**
	 * Lines are joined with no separator, so line breaks are lost; on error the text read so far
	 * is returned after logging.
	 */
	public static String readRawResource(int id,Context ctx){
		String result="";
		try {
			InputStream is = ctx.getResources().openRawResource(id);
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			while(true){
				String line = br.readLine();
				if(line==null){
					break;
				}
				result += line;
			}
			is.close();
		} catch (Exception e) {
			AppUtils.logDebugWithError("fromRawResourceFile", "int=" + id, e);
		}
		return result;
	}
	
}
