/*
 * Keeps an in-memory map of string keys to values for one cache directory and persists it as a
 * gzip-compressed text index named _cacheFileManager inside that directory. The constructor makes
 * sure the directory exists; load replaces the map from the index and store writes it back, each
 * through a plain-text _cacheFileManager.txt removed afterwards unless AppUtils debugging is on.
 * trimCache wipes the whole directory and the map once the directory passes 80% of a limit.
 */
package app.browser.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

public class CacheFileManager {
		private String cacheDir;
		
		private Map<String,String> entries;
		
		/**
		 * Throws IllegalArgumentException when the directory is missing and cannot be created; the
		 * map stays empty until load runs.
		 */
		public CacheFileManager(String cacheDir){
			entries = new HashMap<String,String>();
			this.cacheDir = cacheDir;
			
			//ディレクトリが存在しない場合は、ディレクトリを作成する
			File f = new File(this.cacheDir);
			if( f.exists() == false){
				if(f.mkdirs() == false){
					throw new IllegalArgumentException();
				}
			}
			
		}
		
		/**
		 *CacheDir内のファイルが一定以上の大きさある場合、すべて削除する 
		 * @return 削除したファイル数
		 */
		public int trimCache(long maxSize){
			AppUtils.logDebug("CacheFileManager", "deleteCache");
			
			// Sums the lengths of top-level entries only; everything is deleted when the sum
			// exceeds 80% of maxSize, e.g. maxSize 10,000,000 → over 8,000,000 bytes. The returned
			// count is of entries listed before deletion, index files included.
			File f1 = new File(cacheDir);
			File[] files = f1.listFiles();
			long folderSize = 0;
			for(File f : files ){
				folderSize += f.length();
			}
			AppUtils.logDebug("CacheFileManager", "deleteCache= " + (folderSize>(maxSize*0.8))  + " ,folderSize=" + folderSize + " ,maxSize*0.8=" + (maxSize*0.8) );
			if(folderSize>(maxSize*0.8)){
				//すべて消す
				AppUtils.deleteRecursively(cacheDir);
				f1.mkdirs();
				entries.clear();
				return files.length;
			}else{
				return 0;
			}
		}

		public boolean hasKey(String key) {
			return entries.containsKey(key);
		}
		
		/**
		 * Linear scan over the keys; if several keys share a value, which one comes back depends
		 * on HashMap order.
		 */
		public String getKeyByValue(String fileName){
			for(String key: entries.keySet()){
				if( fileName.equals( entries.get(key) ) ){
					return key;
				}
			}
			return null;
		}
		
		public long getTotalSize(){
			long r = 0;
			File folder = new File(cacheDir);
			File[] files = folder.listFiles();
			for(File f : files){
				r += f.length();
			}
			return r;
			
		}
		
		public int size(){
			return entries.size();
		}


		public void load() throws IOException{//ロードする際は全体を置きかえる
			AppUtils.logDebug("CacheFileManager", "load");
			
			entries = new HashMap<String,String>();
			
			File f1 = new File( cacheDir + "/_cacheFileManager" );
			File f2 = new File( cacheDir + "/_cacheFileManager.txt" );
			if(f1.exists()==false){
				return;
			}
			AppUtils.gzipDecompress(f1, f2);
			
			BufferedReader br = new BufferedReader( new FileReader(f2) );
			while(true){
				String line = br.readLine();
				if(line==null){
					break;
				}
				// Splits at the last ";", so keys may contain ";" but values may not; a line with
				// no ";" makes substring throw StringIndexOutOfBoundsException.
				int i = line.lastIndexOf(";");
				String key = line.substring(0,i);
				String value = line.substring(i+1);
				entries.put(key, value);
			}
			br.close();
			if(AppUtils.isDebugEnabled()==false){
				f2.delete();
			}
		}
		
		public String put(String key,String value){
			return entries.put(key,value);
		}
		
		/**
		 * Overwrites both index files on every call, writing one "key;value" line per entry in
		 * HashMap order; the index holds only what was put since the last load or trim.
		 */
		public void store() throws IOException{
			AppUtils.logDebug("CacheFileManager", "store");
			File f1 = new File( cacheDir + "/_cacheFileManager" );
			File f2 = new File( cacheDir + "/_cacheFileManager.txt" );
			
			PrintWriter pw = new PrintWriter( new BufferedWriter( new FileWriter(f2) ));
			
			
			for(String key:entries.keySet()){
				pw.println(key +";" + entries.get(key) );
			}
			pw.close();
			// PrintWriter keeps write errors to itself; a partial index is not stored.
			if(pw.checkError()){
				throw new IOException("write error: " + f2);
			}
			AppUtils.gzipCompress(f2, f1);
			if(AppUtils.isDebugEnabled()==false){
				f2.delete();
			}
			
		}
}
