/*
 * Runs as a start screen that unpacks a bundled book to external storage and loads its catalog
 * into a local database, then opens the reader. A background thread does the work and posts
 * message codes 0, 1 and 3 to a main-thread handler, which shows the progress dialog, hides it,
 * and starts ReadPage. moveBookToSdKard prepares the folder. moveBook copies the asset zip and
 * unzips it. readBook then walks the .clg catalogs to collect .tit files into allTitFiles, and
 * readTitContent writes each entry to the database. The delete helpers share the flag and file
 * fields, so each call overwrites what the previous one left there.
 */
package com.valletro.fist;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.valletro.db.ReadBookDBTools;
import com.valletro.read.ReadPage;
import com.valletro.tools.AppConstans;
import com.valletro.tools.AppContext;
import com.valletro.tools.ZipUtils;
import com.renmelin.kxx.single11667.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WelcomePage extends Activity implements AppConstans {

	private RelativeLayout fist_bg;
	private Thread thread;
	private Handler handler;
	private AppContext appTools;
	private ReadBookDBTools readBookDBTools;
	/**
	 * Filled by readBookAllTit and read by readTitContent. Nothing in this class clears it, so it
	 * holds every .tit file found since this activity instance was created.
	 */
	ArrayList<File> allTitFiles = new ArrayList<File>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.w_fist_layout);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, but the thread null check in initContents stops a second
		// extraction once a thread has been created. Only onDestroy resets that field.
		initContents();
	}
	
	private void initContents() {
		appTools = (AppContext) getApplication();
		readBookDBTools = new ReadBookDBTools(this);
		
		// Built during onResume on the main thread, so handleMessage runs there; the dialog calls
		// and startActivity need that thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					appTools.dialogShow("解压课本,请耐心等待!",WelcomePage.this);
					break;
				case 1:
					appTools.dialogHide();
					break;
				case 3:
					Intent intent1 = new Intent(WelcomePage.this, ReadPage.class);
					intent1.putExtra("book_id", "11667");
					startActivity(intent1);
					// Finishing removes this screen from the back stack, so pressing back in the
					// reader does not return here.
					finish();
					break;
				default:
					break;
				}
			}
		};
		if (thread == null) {
			thread = new Thread() {
				@Override
				public void run() {
					super.run();
					try {
						// The existence of this directory is the only signal that the book was
						// already extracted; file and bookPath name the same place.
						File file=new File(appTools.getSdKardFile().getPath()+"/KXX_11667/book_download/");
						String bookPath= appTools.getSdKardFile().getPath()+"/KXX_11667/book_download/";
						System.out.println(bookPath);
						System.out.println(bookPath);
						System.out.println(bookPath);
						System.out.println(bookPath);
						SharedPreferences mySharedPreferences= getSharedPreferences("test",Activity.MODE_PRIVATE);
						boolean isfirst= mySharedPreferences.getBoolean("isfirsttime", true);
						if(isfirst){
							DeleteFolder(bookPath);
							System.out.println("文件删除成功");
							SharedPreferences.Editor   editor   =mySharedPreferences.edit();
							editor.putBoolean("isfirsttime", false);
							editor.commit();
						
						}
						if(!file.exists()){
							// Code 0 shows the dialog only when extraction will run. Code 1 is
							// sent on both paths.
							handler.sendEmptyMessage(0);
							moveBookToSdKard();
						}
						handler.sendEmptyMessage(1);
						// If onDestroy interrupts the thread during this sleep, the
						// InterruptedException goes to the catch below, message 3 is never sent,
						// and the reader is not opened.
						sleep(1000);
						handler.sendEmptyMessage(3);
					} catch (Error e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					AppContext.sysOutMessage("初始化结束........");
				}
			};
			thread.start();
		}
	}
	
	private void moveBookToSdKard() {
		try {
			// This runs on the background thread, so the no-storage toast is posted with
			// runOnUiThread.
			if (appTools.isHavdSdKard()) {
				File sdDir = new File(appTools.getSdKardFile().getPath()+"/KXX_11667/book_download/");
				if (!sdDir.exists()) {
					sdDir.mkdirs();
				}
				// An empty .nomedia file tells Android media scanners to skip this folder, keeping
				// the book's images out of gallery apps.
				File noMedile = new File(appTools.getSdKardFile().getPath()+"/KXX_11667/book_download/"+".nomedia");
				if (!noMedile.exists()) {
					noMedile.createNewFile();
				}
				
				this.moveBook("11667");
			} else {
				runOnUiThread(new Runnable() { public void run() {
					Toast.makeText(WelcomePage.this, "储存卡未挂载，请检查后重行尝试", Toast.LENGTH_SHORT).show();
				}});
			}
		} catch (Error e) {
			e.printStackTrace();
		} catch (Exception e) {
			DeleteFolder(appTools.getSdKardFile().getPath()+"/KXX_11667/book_download/");
			runOnUiThread(new Runnable() { public void run() {
				Toast.makeText(WelcomePage.this, "设备繁忙，请结束程序后重新进入", Toast.LENGTH_SHORT).show();
			}});
			e.printStackTrace();
		}
	}
	
	private void moveBook(String book_id) {
		try {
			// The asset named book_id plus ".zip" is streamed into this file. read returns -1 at
			// end of stream, and the last chunk may be shorter than the buffer, so only
			// read_length bytes are written.
			File zipFile = new File(appTools.getSdKardFile().getPath()+"/KXX_11667/book_download/"+book_id+".zip");
			InputStream is = getAssets().open(book_id+".zip");
			BufferedInputStream bis = new BufferedInputStream(is);
			OutputStream os = new FileOutputStream(zipFile);
			BufferedOutputStream bos = new BufferedOutputStream(os);
			
			int read_length;
			byte[] read_byte = new byte[3072];//每次读写的字节
			while((read_length = bis.read(read_byte)) != -1) {
				bos.write(read_byte,0,read_length);
			}
			bos.flush();
			bos.close();
			os.close();
			bis.close();
			is.close();
			
			boolean result = ZipUtils.unZip(zipFile.getPath(), appTools.getSdKardFile().getPath()+"/KXX_11667/book_download/");
			if(result){
				String ico_path = null;
				File bookDir = new File(appTools.getSdKardFile().getPath()+"/KXX_11667/book_download/"+book_id);
				// list returns null if that subfolder is absent. The loop then throws, and the
				// catch deletes the whole folder.
				String[] fileNames = bookDir.list();
				for(int i=0;i<fileNames.length;i++){
					// Every image match overwrites ico_path, so with several images the last one
					// in list order is kept; with none, ico_path stays null.
					if(fileNames[i].endsWith(".png") || fileNames[i].endsWith(".jpg") || fileNames[i].endsWith(".PNG") || fileNames[i].endsWith(".JPG")){
						ico_path = bookDir.getPath()+File.separator+fileNames[i];
					}
				}
				
				File bookTitFile = new File(appTools.getSdKardFile().getPath()+"/KXX_11667/book_download/"+book_id+File.separator+"book.tit");
				String read_content = appTools.readBookContents(bookTitFile);
				JSONArray arr = new JSONArray(read_content);
				// Only the first element of book.tit is read. getString throws if book_name or
				// type_id is missing, and the catch then deletes the folder.
				JSONObject object = new JSONObject(arr.get(0).toString());
				String book_name = object.getString("book_name");
				object.getString("type_id");
				readBookDBTools.addBookCaseBook(appTools.getUserAccount(), book_id, book_name, ico_path, "0", "0", "100","1");
				readBook(book_id,book_name);
				// The zip copy is removed only after a successful unzip and import. On failure the
				// whole book_download folder is removed, so the next launch extracts again.
				zipFile.delete();
			}else{
				// A failed unzip removes the folder along with the copied zip, so the next launch
				// starts from a clean state.
				DeleteFolder(appTools.getSdKardFile().getPath()+"/KXX_11667/book_download/");
				return;
			}
		} catch (Error e) {
			e.printStackTrace();
		} catch (Exception e) {
			DeleteFolder(appTools.getSdKardFile().getPath()+"/KXX_11667/book_download/");
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (thread != null) {
			// interrupt only breaks blocking calls such as the sleep in run; extraction already in
			// progress carries on.
			thread.interrupt();
			thread = null;
		}
	}
	
	/* 下载完之后 直接读取 */
	private void readBook(String book_id,String book_name){
		File sdKardFilePath = appTools.getSdKardFile();
		// The root for the catalog walk is book_download/book_id. Collection must finish before
		// readTitContent runs, because it only iterates allTitFiles.
		File book_path = new File(sdKardFilePath.getPath()+"/KXX_11667/book_download/"+book_id);
		readBookAllTit(book_path);
		readTitContent(book_id,book_name);
	}
	/* 读取所有TIT文档 */
	private void readBookAllTit(File path){
		try {
			if(path.exists() && path.isDirectory()){
				File next = new File(path.getPath()+File.separator+path.getName()+".clg");
				String read_content = appTools.readBookContents(next);
				JSONArray arr = new JSONArray(read_content);
				// Each recursive call catches its own failures, so a bad child catalog skips only
				// that subtree. A failure while reading this level's catalog stops the rest of
				// this loop.
				for(int i=0;i<arr.length();i++){
					String P = new JSONObject(arr.get(i).toString()).optString("P");
					File f = new File(appTools.getSdKardFile().getPath()+"/KXX_11667/book_download/"+P);
					readBookAllTit(f);
				}
			}else{
				File next = new File(path.getPath()+".tit");
				if(next.exists()) {
					// Missing .tit files are skipped silently. Order in the list follows catalog
					// order, depth first.
					allTitFiles.add(next);
				}
			}
		} catch (Error e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/* 读取每个TIT文档 */
	private void readTitContent(String book_id,String book_name){
		try {
			if(allTitFiles.size()>0){
				// The index i of the .tit file in allTitFiles is stored as the first column, so
				// every item from the same file shares it.
				for(int i=0;i<allTitFiles.size();i++){
					File item_file = allTitFiles.get(i);
					String tit_name = item_file.getName();
					if(tit_name.endsWith(".tit")){
						// Keeps the text before the first dot: "a5.tit" gives "a5", but "a.b.tit"
						// gives "a".
						tit_name = tit_name.split("\\.")[0];
					}
					String item_contents = appTools.readBookContents(item_file);
					if(item_contents.length()>0){
						JSONArray item_arr_json=new JSONArray(item_contents);
						for(int j=0;j<item_arr_json.length();j++){
							JSONObject object=new JSONObject(item_arr_json.get(j).toString());
							// optString returns "" for a missing key, and Integer.valueOf("")
							// throws NumberFormatException. Because one try wraps the whole
							// method, a single entry without a numeric type stops all remaining
							// entries and files.
							int type=Integer.valueOf(object.optString("type"));
							switch (type) {
							// Types 0 and 3 store the subject fields, and type 3 also stores
							// childSub. Type 1 stores knowledge and body. Unused columns get the
							// literal string "null", and any other type is skipped.
							case 0:
								String type0 = "";if(object.optString("type")==null){type0 = "";}else{type0 = object.optString("type");}
								String typeId0 = "";if(object.optString("typeId")==null){typeId0 = "";}else{typeId0 = object.optString("typeId");}
								String title0 = "";if(object.optString("title")==null){title0 = "";}else{title0 = object.optString("title");}
								String aId0 = "";if(object.optString("aId")==null){aId0 = "";}else{aId0 = object.optString("aId");}
								// Both lookups re-read and parse a catalog file for every entry.
								// The parent name comes from the grandparent folder's catalog, and
								// the page size from the parent folder's catalog.
								String parent_name0 = readParentName(item_file,typeId0);
								String page_size0 = readPcontents(item_file,aId0);
								String subjectType = "";if(object.optString("subjectType")==null){subjectType = "";}else{subjectType = object.optString("subjectType");}
								String subjectContent = "";if(object.optString("subjectContent")==null){subjectContent = "";}else{subjectContent = object.optString("subjectContent");}
								String subjectOpation = "";if(object.optString("subjectOpation")==null){subjectOpation = "";}else{subjectOpation = object.optString("subjectOpation");}
								String subjectAnswer = "";if(object.optString("subjectAnswer")==null){subjectAnswer = "";}else{subjectAnswer = object.optString("subjectAnswer");}
								String subjectAnalysis = "";if(object.optString("subjectAnalysis")==null){subjectAnalysis = "";}else{subjectAnalysis = object.optString("subjectAnalysis");}
								String clientId = "";if(object.optString("clientId")==null){clientId = "";}else{clientId = object.optString("clientId");}
								String subjectDirect = "";if(object.optString("subjectDirect")==null){subjectDirect = "";}else{subjectDirect = object.optString("subjectDirect");}
								String parentID = "";if(object.optString("parentID")==null){parentID = "";}else{parentID = object.optString("parentID");}
								String answerCount = "";if(object.optString("answerCount")==null){answerCount = "";}else{answerCount = object.optString("answerCount");}
								String subjectKnowledge = "";if(object.optString("subjectKnowledge")==null){subjectKnowledge = "";}else{subjectKnowledge = object.optString("subjectKnowledge");}
								readBookDBTools.addBookContenItem(i+"", tit_name, book_id, book_name, type0, typeId0, title0, aId0, parent_name0, page_size0, "null", "null", subjectType, subjectContent, subjectOpation, subjectAnswer, subjectAnalysis, clientId, subjectDirect, parentID, answerCount, subjectKnowledge, "null");
								break;
							case 1:
								// Type 1 fills knowledge and body and leaves every subject column
								// as the literal "null".
								String type1 = "";if(object.optString("type")==null){type1 = "";}else{type1 = object.optString("type");}
								String typeId1 = "";if(object.optString("typeId")==null){typeId1 = "";}else{typeId1 = object.optString("typeId");}
								String title1 = "";if(object.optString("title")==null){title1 = "";}else{title1 = object.optString("title");}
								String knowledge = "";if(object.optString("knowledge")==null){knowledge = "";}else{knowledge = object.optString("knowledge");}
								String aId1 = "";if(object.optString("aId")==null){aId1 = "";}else{aId1 = object.optString("aId");}
								String body = "";if(object.optString("body")==null){body = "";}else{body = object.optString("body");}
								String parent_name1 = readParentName(item_file,typeId1);
								String page_size1 = readPcontents(item_file,aId1);
								readBookDBTools.addBookContenItem(i+"", tit_name, book_id, book_name, type1, typeId1, title1, aId1, parent_name1, page_size1, knowledge, body, "null", "null", "null", "null", "null", "null", "null", "null", "null", "null", "null");
								break;
								case 3:
									String type33 = "";if(object.optString("type")==null){type33 = "";}else{type33 = object.optString("type");}
									String typeId33 = "";if(object.optString("typeId")==null){typeId33 = "";}else{typeId33 = object.optString("typeId");}
									String title33 = "";if(object.optString("title")==null){title33 = "";}else{title33 = object.optString("title");}
									String aId33 = "";if(object.optString("aId")==null){aId33 = "";}else{aId33 = object.optString("aId");}
									String parent_name33 = readParentName(item_file,typeId33);
									String page_size33 = readPcontents(item_file,aId33);
									String subjectType33 = "";if(object.optString("subjectType")==null){subjectType33 = "";}else{subjectType33 = object.optString("subjectType");}
									String subjectContent33 = "";if(object.optString("subjectContent")==null){subjectContent33 = "";}else{subjectContent33 = object.optString("subjectContent");}
									String subjectOpation33 = "";if(object.optString("subjectOpation")==null){subjectOpation33 = "";}else{subjectOpation33 = object.optString("subjectOpation");}
									String subjectAnswer33 = "";if(object.optString("subjectAnswer")==null){subjectAnswer33 = "";}else{subjectAnswer33 = object.optString("subjectAnswer");}
									String subjectAnalysis33 = "";if(object.optString("subjectAnalysis")==null){subjectAnalysis33 = "";}else{subjectAnalysis33 = object.optString("subjectAnalysis");}
									String clientId33 = "";if(object.optString("clientId")==null){clientId33 = "";}else{clientId33 = object.optString("clientId");}
									String subjectDirect33 = "";if(object.optString("subjectDirect")==null){subjectDirect33 = "";}else{subjectDirect33 = object.optString("subjectDirect");}
									String parentID33 = "";if(object.optString("parentID")==null){parentID33 = "";}else{parentID33 = object.optString("parentID");}
									String answerCount33 = "";if(object.optString("answerCount")==null){answerCount33 = "";}else{answerCount33 = object.optString("answerCount");}
									String subjectKnowledge33 = "";if(object.optString("subjectKnowledge")==null){subjectKnowledge33 = "";}else{subjectKnowledge33 = object.optString("subjectKnowledge");}
									// childSub is read as a string, so a nested array or object is
									// stored as its JSON text.
									String childSub = "";if(object.optString("childSub")==null){childSub = "";}else{childSub = object.optString("childSub");}
									readBookDBTools.addBookContenItem(i+"", tit_name, book_id, book_name, type33, typeId33, title33, aId33, parent_name33, page_size33, "null", "null", subjectType33, subjectContent33, subjectOpation33, subjectAnswer33, subjectAnalysis33, clientId33, subjectDirect33, parentID33, answerCount33, subjectKnowledge33, childSub);
									break;
								default:
									break;
							}
						}
					}
				}
			}
		}catch (Error e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/* 文章总长度 */
	private String readPcontents(File item_file,String aId){
		try {
			// Looks in the catalog of the folder that holds the .tit file. An entry matches when
			// the last segment of its P equals aId; for P "11667/ch1/a5", the segment "a5" matches
			// aId "a5".
			File fistParent = new File(item_file.getParent());
			File clg_file = new File(fistParent.getPath() + File.separator + fistParent.getName()+".clg");
			if(clg_file.exists()){
				String content = appTools.readBookContents(clg_file);
				JSONArray arr = new JSONArray(content);
				for(int i=0;i<arr.length();i++){
					JSONObject object = arr.getJSONObject(i);
					String[] p_arr =  object.optString("P").split("/");
					if(aId.equals(p_arr[p_arr.length-1])){
						String Page = object.optString("Page");
						Page = Page==null?"":Page;
						return Page;
					}
				}
			}
		}catch (Error e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/* 获取父类名称 */
	private String readParentName(File item_file,String typeId){
		try {
			File fistParent = new File(item_file.getParent());
			// Goes two levels up from the .tit file, to the grandparent folder, and matches typeId
			// against the last P segment there to return that entry's T title.
			File secontParent = new File(fistParent.getParent());
			File clg_file = new File(secontParent.getPath() + File.separator + secontParent.getName()+".clg");
			if(clg_file.exists()){
				String content = appTools.readBookContents(clg_file);
				JSONArray arr = new JSONArray(content);
				for(int i=0;i<arr.length();i++){
					JSONObject object = arr.getJSONObject(i);
					String[] p_arr =  object.optString("P").split("/");
					if(typeId.equals(p_arr[p_arr.length-1])){
						String T = object.optString("T");
						T = T==null?"":T;
						return T;
					}
				}
			}
		}catch (Error e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Shared by deleteDirectory, deleteFile and DeleteFolder. Each nested call overwrites it,
	 * which is why deleteDirectory tests it right after every call.
	 */
	private boolean flag;
	/**删除目录（包括目录下的文件及子目录）
	 *@param sPath  要删除的目录 
	 *@return 删除成功返回 true，否则返回 false。 
	 */  
	public boolean deleteDirectory(String sPath) {  
	    	//如果sPath不以文件分隔符结尾，自动添加文件分隔符  
	    	if (!sPath.endsWith(File.separator)) {  
	        	sPath = sPath + File.separator;  
	    	}  
	    	File dirFile = new File(sPath);  
	    	//如果dir对应的文件不存在，或者不是一个目录，则退出  
	    	if (!dirFile.exists() || !dirFile.isDirectory()) {  
	        	return false;  
	    	}  
	    	// Starts true so that an empty directory skips the loop and goes straight to deleting
	    	// itself.
	    	flag = true;  
	    	//删除文件夹下的所有文件(包括子目录)  
	    	File[] files = dirFile.listFiles();  
	    	// Entries are handled in listFiles order. The first failed deletion breaks out,
	    	// leaving the remaining entries and this directory in place.
	    	for (int i = 0; i < files.length; i++) {  
	        	//删除子文件  
	        	if (files[i].isFile()) {  
	            	flag = deleteFile(files[i].getAbsolutePath());  
	            	if (!flag) break;  
	        	} //删除子目录  
	        	else {  
	            	flag = deleteDirectory(files[i].getAbsolutePath());  
		           	 if (!flag) break;  
	        	}  
	    	}  
	    	if (!flag) return false;  
	    	//删除当前目录  
	    	if (dirFile.delete()) {  
	       	 	return true;  
	    	} else {  
	        	return false;  
		    }  
	}  
	/**
	 * Overwritten by each deleteFile or DeleteFolder call, so it only ever holds the path of the
	 * most recent call.
	 */
	private File file;
	/** 
	* 删除单个文件 
	* @param   sPath    被删除文件的文件名 
	* @return 单个文件删除成功返回true，否则返回false 
	*/  
	@Override
	public boolean deleteFile(String sPath) {  
		flag = false;  
	    file = new File(sPath);  
	    // 如果文件路径所对应的文件存在，并且是一个文件，则直接删除  
	    if (file.isFile() && file.exists()) {  
	        file.delete();  
	        flag = true;  
	    }  
	  
	    return flag;  
	    }  
	/**
	 * Dispatches on what the path is: a regular file goes to deleteFile, and a directory goes to
	 * the recursive deleteDirectory. A path that does not exist returns false, which none of the
	 * callers here check.
	 */
	public boolean DeleteFolder(String sPath){  
		 flag = false;  
		    file = new File(sPath);  
		    // 判断目录或文件是否存在  
		    if (!file.exists()) {  // 不存在返回 false  
		        return flag;  
		    } else {  
		        // 判断是否为文件  
		        if (file.isFile()) {  // 为文件时调用删除文件方法  
		            return deleteFile(sPath);  
		        } else {  // 为目录时调用删除目录方法  
		            return deleteDirectory(sPath);  
		            }  
		        }  
		 }
}
