/*
 * Installs a patch archive into an install directory, backing up what it replaces, or rolls back
 * an earlier patch from that backup. main validates the arguments: "-s archive" with "-n number"
 * installs, and "-r number" alone rolls back. It then finds the install directory from the
 * INFOHOME system property or a prompt. An install checks the patch number, opens a log, requires
 * the server port to be free and runs processSP4patch, which lists the archive, backs up files
 * into backup/vpatch_<number>, records files that are new and extracts the archive. Rollback
 * copies that backup tree back and prunes the new files. Static fields carry the install path,
 * patch numbers, path separator and log flag between steps. HandleError exits the process, so no
 * call after it runs.
 */
import com.ice.tar.TarEntry;
import com.ice.tar.TarInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PatchForMM
{
	private String STR_INFOHOME_ENV = "INFOHOME";
	private String STR_OVERWRITER_CONFIRM = " exists with read only attribute. Would you like to replace it?(Y/N default is N), enter exit to quit the installation.";
	private String STR_INPUT_VIC ="Please enter the install location of Netcool/Reporter, enter exit to quit the installation ";
        private static String STR_SHUTDOWN_SERVER = "Please exit all Reporter applications and then shut down Reporter Server!";
	private String STR_INPUT_AGAIN ="   directory does not exist";
	private String STR_INVALID_MESSAGE =" is not a valid vic directory";
	private String STR_INVALID_SERVLET_MESSAGE =" is not a valid jrun directory";
	/**
	 * Both this and STR_ORI_BACKUP hold "backup". processReplace and rollbackAll reset this one
	 * from STR_ORI_BACKUP before they build backup paths.
	 */
	private static String STR_BACKUP_PATH ="backup";
	private static String STR_ORI_BACKUP ="backup";
	/**
	 * main replaces this with the platform's file.separator before it creates the instance, so
	 * every path built later uses that value.
	 */
	private static String STR_SYSTEM_SEPE ="/";
	private String STR_EXIT = "exit";
	/**
	 * This one reader over System.in serves every prompt, so earlier answers never stay buffered
	 * in a second reader.
	 */
	private BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        /**
         * stopServer connects to this port on the local host to tell whether the server is still
         * running.
         */
        private int INT_PORT = 6889;
        private static String STR_SUCCESS = "This setup process is completed. .";
	private static String STR_FAIL = "The setup process is not completed. Please review the log file in the <Netcool/Reporter INFOHOME>/backup/vpatch_<patch number> directory.";
	private static String STR_BACKUP = "Starting back up ....... ";
	private static String STR_START = "Starting install.......";
	private static String STR_START_VIC = "Starting install Netcool/Reporter.......";
	private static String STR_START_SP4 = "Starting install DST.......";
	private static String STR_START_CONF = "Starting processing configuration file .......";
	private static String STR_COPY = "Starting copy.........";
	private static String STR_RB = "Starting rollback.........";
	private static String STR_UNZIP = "Starting unzip file.........";
	
	
	private String STR_ROLLBACK = "Rollback file ";
	private String STR_BACKUP_FILE = "Backing up file  ";
	private static String STR_COPY_FILE = "Copying file  ";

	/**
	 * This is set once by checkVICPath and then serves as the root for backups, extraction,
	 * rollback and the log files.
	 */
	private static String strVICPath = "";
	private static String strServletPath = "";
	
	private static String STR_ARGS = "Please enter the correct command";

	private static String STR_VIC_PATCH = null;
	private static String STR_SERVLET_PATCH = null;
	private static String STR_CONF_PATCH = null;
	private static String STR_TEMPLATES_PATCH = null;
	private static String STR_PORTING_PATCH = null;
	private static String STR_SP4_PATCH = null;
	private static String STR_SP3_PATCH = null;
        private static boolean bRollback = false;
     
	private Vector vecPatch = null;
	private Vector vecVIC = null;
	/**
	 * Names of configuration files rewritten by processReplace. rollbackAll restores anything only
	 * when this list is non-empty, and main creates it before anything else runs.
	 */
	private static Vector vecConf = null;
	private static String strDate = null;
	private static String strTempDate = null;
	/**
	 * Set by createLogFile once System.err points at the log file. While it is true, showProgress
	 * and HandleError write each message there too, with the strDate prefix.
	 */
	private static boolean bWLog = false;
	
	private String strSepeClasspath = "-classpath" ;
	private int iMs4M = 5;
	private static String STR_N_PATCHNUMBER = null;
	private static String STR_R_PATCHNUMBER = null;
        
	private static String STR_R_ARGS = "Please enter the correct command, when the '-r' is used, the command is like java PatchForReport -r 28782";
	private static String STR_N_ARGS = "Please enter the correct command, when the '-n' is used, the command is like java PatchForReport -s vicpatch.jar -n 28782";
	private static String STR_START_ROLLBACK = "Starting rollback......";
	private static String STR_ROLLBACK_VIC = "Starting rollback the vic files......";
	private static String STR_ROLLBACK_SERVLET = "Starting rollback the servlet files......";
	private static String STR_ROLLBACK_SUCCESS = "Rollback successfully!";
	private static String STR_INSTALLING_SQL = "Installing the SQL file in the repository ...";
	private static String STR_COMPLETE_SQL = "SQL file installation completed";
	private static String CHARTFOLDER = "Sample Charts";

	private static String FREEFORMFOLDER =  "Sample Freeform Reports";
	private static String REPORTFOLDER = "Sample Tabular Reports";
	private static String OTHERSFOLDER = "Supporting Files";
	private static String TOPFOLDER = "Reporter 2.1";
	private static String STR_PROMPT_USER = "Enter User Id";
	private static String STR_PROMPT_PASSWORD = "Enter Password";

	private static String STR_PROMPT_CONNSTR = "Enter host name";
    private static String STR_PROMPT_PORT = "Enter port number if any";
		private static String TEMPLATE_OWNER = "netcool";
	private String port = "";
	private static String dbtype = null;
    private boolean promptConnection = false;
    
     private boolean debug = false;
	boolean hasLang ;
	//new property for language
	private static String STR_LANG = "Starting Configure Language.......";
	private static String INFO_HOME = "";
	//new flag,have scheduler?
	boolean hasScheduler = false;
	
	boolean hasSql = false;
	
	private String Sybase_server = "Please enter hostname or ip of sybase server, enter exit to quit the installation ";
    private String Sybase_port = "Please enter port of sybase server, enter exit to quit the installation ";
    private String Sybase_Again = "  is not a valid configation. Please enter again: ";
	private String Sybaseserver = null;
	private String SybasePort = null;	
	
	//list of the files that did not exist before the patch, kept in the backup directory
    private String STR_NEWFILE = "newFileList.txt";
    private String strWebFile = "web.xml";
	private static String STR_WEBEXT = null;
	/**
	 * This instance initialiser runs after main has set STR_SYSTEM_SEPE, so the path uses the
	 * platform separator.
	 */
	private String WEBPATH = new StringBuffer().
	  append("servers").append(STR_SYSTEM_SEPE).
	  append("default").append(STR_SYSTEM_SEPE).
	  append("default-app").append(STR_SYSTEM_SEPE).
	  append("WEB-INF").append(STR_SYSTEM_SEPE).toString();
	
	
	/**
	 * Sets strVICPath and retries by recursion until the directory passes checkValid. Each retry
	 * shows the rejected path followed by the reason.
	 */
	private void checkVICPath(final String strInputAgain)
	{
		File fVIC;
		if ( ((strVICPath = System.getProperty(STR_INFOHOME_ENV)) != null) && (strVICPath.length() != 0) )
		{
			// Clearing the property after the first read means a recursive retry falls through to
			// a prompt instead of reusing the same rejected value.
			System.setProperty(STR_INFOHOME_ENV,"");
		}
		else
		{
			strVICPath = readInput(strInputAgain, STR_INPUT_VIC);
		}
		
		if (strVICPath != null)
		{
			fVIC = new File(strVICPath);
			if (fVIC.isDirectory())
			{
				// A directory is accepted only when it holds a Universal.conf file and a
				// websqlbr/user directory, as checkValid checks when bjrun is false.
				if (!checkValid(strVICPath,false))
					checkVICPath(strVICPath + STR_INVALID_MESSAGE);
			}
			else
			{
				checkVICPath(strVICPath + STR_INPUT_AGAIN);
			}
		}
		
	}


	/**
	 * Checks a directory layout. With bjrun true it needs the path and a servlets subdirectory to
	 * be directories. Otherwise it needs Universal.conf to be a file and websqlbr/user to be a
	 * directory.
	 */
	private boolean checkValid(String strInstallpath,boolean bjrun)
	{
		File fUniv = null;
		File fUser = null;
		if (bjrun)
		{
			fUniv = new File(strInstallpath);
			fUser = new File(strInstallpath + STR_SYSTEM_SEPE +"servlets");
			if (fUniv != null && fUniv.isDirectory())
			{
				if (fUser != null && fUser.isDirectory())
					return true;
				else 
					return false;
			}
			else
			{
				return false;
			}
		}
		else
		{
		
			fUniv = new File(strInstallpath+ STR_SYSTEM_SEPE + "Universal.conf");
			fUser = new File(strInstallpath + STR_SYSTEM_SEPE + "websqlbr" +STR_SYSTEM_SEPE + "user");
			if (fUniv != null && fUniv.isFile())
			{
				if (fUser != null && fUser.isDirectory())
					return true;
				else 
					return false;
			}
			else
			{
				return false;
			}
		
		}
	}

		
	/**
	 * Parses flags into the static patch fields and exits the process when the combination is
	 * wrong. A true result needs either "-r N" without -s and -n, or "-n N" together with "-s
	 * file". For example, "-s vicpatch.jar -n 28782" has 4 arguments, sets hasS and hasN, and
	 * returns true.
	 */
	private boolean checkParamValid(String[] args)
	{
		STR_PORTING_PATCH = null;
		STR_SP4_PATCH = null;
		STR_VIC_PATCH = null;
		STR_SERVLET_PATCH = null;
		STR_CONF_PATCH = null;
		STR_N_PATCHNUMBER = null;
                STR_R_PATCHNUMBER = null;
		boolean hasS = false;
		boolean hasN = false;
                boolean hasR = false;
                boolean result = false;
		String strTempParam;
		if ( args != null)
		{
			int iParam = args.length;
			// Only even counts from 2 to 24 pass, because every recognised flag takes exactly one
			// value.
			if (  iParam!= 2 &&
				iParam!= 4 &&
				iParam!= 6 &&
				iParam!= 8 &&
				iParam!= 10 &&
				iParam!= 12 &&
				iParam!= 14  &&
				iParam!= 16 &&
				iParam!= 18 &&
				iParam!= 20 &&
                                iParam!= 22 && 
                                iParam!= 24 )
			{
				System.out.println(STR_ARGS);
				System.exit(-1);
			}

		}
		else
		{
			System.out.println(STR_ARGS);
			System.exit(-1);
		}
		// Each recognised flag advances iArgs past its value. Unrecognised tokens are passed over
		// one at a time, and when a flag repeats, its last value wins.
		for(int iArgs = 0; iArgs < args.length;iArgs++)
		{
			strTempParam = args[iArgs];
			if ( "-s".equalsIgnoreCase(strTempParam))
			{  
				// The -s value is the archive that processSP4patch installs.
				STR_SP4_PATCH = args[++iArgs];
				hasS = true;
			}
                        else if( "-n".equalsIgnoreCase(strTempParam))
                        {
				STR_N_PATCHNUMBER = args[++iArgs];
				hasN = true;
                        }
                        else if( "-r".equalsIgnoreCase(strTempParam))
                        {
				STR_R_PATCHNUMBER = args[++iArgs];
				hasR = true;
                        }
                        
		}
		
		// -r excludes both -s and -n. Without -r, -n requires -s, and a run with neither -r nor -n
		// exits with the -n usage message.
		if ( hasR )
                {
                      if( !hasS && !hasN )
                        result = true;
                      else
                      {
                            System.out.println(STR_R_ARGS);
                            System.exit(-1);
                      }
                }
               else if ( hasN )
               {
                      if(!hasS)
                      {
                           System.out.println(STR_N_ARGS);
				System.exit(-1);
                      }
                      else
                           result = true;
               }
               else
               {
                      System.out.println(STR_N_ARGS);
                      System.exit(-1);
               }
                                               
		return result;
	}


	/**
	 * Returns the relative paths of the file entries, which later name both the backup copies and
	 * the targets. Directory entries are skipped, and .gz archives are read as gzip-compressed tar
	 * through getTarFileNameList.
	 */
	private Vector unzipJar(final String jarpath)
	{
		
		JarFile jarFile = null;
		// The decision goes by file name only: ".gz" means a tar stream, and anything else is
		// opened as a jar/zip.
		if (jarpath != null && jarpath.endsWith(".gz") ){
			return getTarFileNameList(jarpath);
		}else{
			
			try
			{
				jarFile = new JarFile(jarpath);
			}
			catch(IOException e)
			{
				HandleError("Error[unzip the jar/zip file]: " + e.getLocalizedMessage());
			}
			
			Enumeration enumeration = jarFile.entries();
			Vector fileList = new Vector();
			while(enumeration.hasMoreElements())
			{
				JarEntry entry = (JarEntry) enumeration.nextElement();
				
				if (entry.isDirectory())
				{
					continue;
				}
				
				String name = entry.getName();
				debug(name+"---filename");
				// In a .jar, entries ending in .MF or .LIST are left out, matching what dump
				// refuses to extract. A plain zip lists every file entry.
				if (jarpath.endsWith(".jar")){
					if (!name.endsWith(".MF") && !name.endsWith(".LIST") ) {
						fileList.add(name);
					}
				}else{
					fileList.add(name);
				}
				
			}
			try {
				jarFile.close();
			} catch (IOException e) {
			}
			return fileList;
		}

	}
	
	/**
	 * Reads the gzip-compressed tar stream once and collects the name of every non-directory
	 * entry. Any read failure goes to HandleError, which exits.
	 */
	private Vector getTarFileNameList(String jarpath) {
		Vector fileList = new Vector();
		try {
			TarInputStream tin = new TarInputStream(new GZIPInputStream(new FileInputStream(new File(jarpath))));
			TarEntry te = tin.getNextEntry();
			while (te != null) {
				if(!te.isDirectory()){
					String name = te.getName();
					fileList.add(name);
				}
				
				te = tin.getNextEntry();
			}
			tin.close();
		} catch (Exception e) {
			HandleError("Error[Get the filename from gz]: " + e.getLocalizedMessage());
		}
		return fileList;
	}

	//true when target resolves to base or to a location below it
	private boolean isInside(File base, File target)
	{
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			// The trailing separator stops a sibling with a longer name from counting as inside.
			// For example, base /opt/app becomes /opt/app/, so /opt/application/x fails the prefix
			// test.
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			// The second test accepts target equal to base itself, since the canonical target
			// carries no trailing separator.
			return targetPath.startsWith(basePath) || (targetPath + File.separator).equals(basePath);
		} catch (IOException e) {
			return false;
		}
	}


	/**
	 * Copies ffrom to <strInfoFile>/backup/vpatch_<number>/<name>, or under the jrun subfolder
	 * when isJrun is true. Any failure goes to HandleError.
	 */
	private void backupFile(final String strInfoFile, final String strFileName,final File ffrom, final boolean boverwrite,boolean isJrun)
       {
		try
        {
			File fTo = null;
			if (isJrun)
			{
				fTo = new File(
					new StringBuffer().
					append(strInfoFile).
					append(PatchForMM.STR_SYSTEM_SEPE).
					append(PatchForMM.STR_ORI_BACKUP).
					append(PatchForMM.STR_SYSTEM_SEPE).
					append("vpatch_").
					append(STR_N_PATCHNUMBER).
					append(PatchForMM.STR_SYSTEM_SEPE).
					append("jrun").
					append(PatchForMM.STR_SYSTEM_SEPE).
					append(strFileName).toString());
			}
			else
			{
				fTo = new File(
					new StringBuffer().
					append(strInfoFile).
					append(PatchForMM.STR_SYSTEM_SEPE).
					append(PatchForMM.STR_BACKUP_PATH).
					append(PatchForMM.STR_SYSTEM_SEPE).
					append("vpatch_").
					append(STR_N_PATCHNUMBER).
					append(PatchForMM.STR_SYSTEM_SEPE).				
					append(strFileName).toString());
			}
			
			// With boverwrite false, an existing backup copy is kept. Re-running the same patch
			// number therefore keeps the copy made before the first install.
			if (boverwrite || !fTo.exists())
			{
				// Names beginning with ".." are not backed up.
				if (strFileName.startsWith(".."))
				{
					return;
				}
				showProgress(new StringBuffer().
					append(STR_BACKUP_FILE).
					append(ffrom.getName()).
					append(".......").toString());
				copyFile(ffrom,fTo);
			}
		}
		catch(Exception e)
		{
			 HandleError("Error[backup the files]: "+ e.getLocalizedMessage());
		}
    }

	/**
	 * Copies one file's bytes through a 5120-byte buffer, creating the destination's parent
	 * directories first. Failures go to HandleError.
	 */
	private void copyFile(File ffrom, File fto)
	{	
		if (!fto.exists())
		{
			if (ffrom.isDirectory())
			{
				fto.mkdirs();
			}
		}
		
		// The parent is created here because the backup and restore targets are usually under
		// directories that do not exist yet.
		File fDir = new File(fto.getParent());
		if (!fDir.exists())
			fDir.mkdirs();
		try
		{
			FileInputStream input = new FileInputStream(ffrom);
			FileOutputStream output = new FileOutputStream(fto);

			byte[] b = new byte[5120];
			int read;
			while( (read=input.read(b)) != -1)
			{			
				output.write(b,0,read);
			}
			


			output.flush();
			output.close();
			input.close();
		}
		catch(Exception e)
		{
			 HandleError("Error[backup the files]: "+ e.getLocalizedMessage());
		}
	}
    
	
		/**
		 * Restores one backup file to <strInfoFile>/<strFileName>, announcing it by its short
		 * name.
		 */
		private void rollbackFile(final String strInfoFile, final String strFileName,final File ffrom)
		{
		try
		{
			showProgress(new StringBuffer().
			append(STR_ROLLBACK).
			append(ffrom.getName()).toString());
			
			File fTo = new File(strInfoFile + STR_SYSTEM_SEPE + strFileName);
			copyFile(ffrom,fTo);
		}
		catch(Exception e)
		{
			 HandleError("Error[rollback the files]: "+ e.getLocalizedMessage());
		}
    }
	

	/**
	 * For each relative name, copies the file from backup/vpatch_<number> under strVICPath back to
	 * the same name under strbackup. A null list does nothing.
	 */
	private void rollback(final String strbackup, final Vector vecFiles)
	{
		if (vecFiles != null)
    	{
			for(int isize = 0; isize < vecFiles.size();isize++)
			{
				String strFileName = new StringBuffer().
					append(strVICPath).
					append(PatchForMM.STR_SYSTEM_SEPE).
					append(PatchForMM.STR_BACKUP_PATH).
					append(PatchForMM.STR_SYSTEM_SEPE).
					append("vpatch_").
					append(STR_N_PATCHNUMBER).
					append(PatchForMM.STR_SYSTEM_SEPE).
					append(vecFiles.elementAt(isize)).toString();
				File fvec = new File(strFileName);
				
				// Files with no backup copy are skipped. These include files that were new with
				// the patch, which rollback leaves in place.
				if (!fvec.exists())
					continue;
				// A name that would resolve outside strbackup, for example one containing "../",
				// is not restored.
				if (!isInside(new File(strbackup), new File(strbackup + STR_SYSTEM_SEPE + vecFiles.elementAt(isize))))
					continue;
				rollbackFile(strbackup,"" + vecFiles.elementAt(isize),fvec);
			}
			
		}
	}

    /**
     * Extracts the archive into strpath. A null archive counts as success, .gz goes to untar, and
     * anything else is read as a zip with each file entry passed to dump.
     */
    private boolean copyFiles(final String strpath,final String strZipfile)
    {
		if (strZipfile == null) {
			//nothing to copy
			return true;
		}
		ZipFile zf = null;
		// The untar path always reports true, because its failures end the process inside
		// HandleError instead of returning.
		if (strZipfile != null && strZipfile.endsWith(".gz") ){
			untar(strpath,strZipfile);
			return true;
		}else{
			try
			{
				zf = new ZipFile(strZipfile);
			}
			catch(IOException e)
			{
				HandleError("Error[copy the files]: "+ e.getLocalizedMessage());
				return false;
			}
			
			Enumeration list = zf.entries();
			while(list.hasMoreElements()) {
				ZipEntry ze = (ZipEntry) list.nextElement();
				if (ze.isDirectory()) {
					continue;
				}
				dump(strpath, zf, ze);
			}
			try {
				zf.close();
			} catch (IOException e) {
			}
		}
		return true;
	}
	
	//extracts a *.gz tar archive into destDir
	private void untar(String destDir, String tarFileName) {
		try {
			File dest = new File(destDir);
			if (!dest.exists()) {
				dest.mkdirs();
			}
			TarInputStream tin = new TarInputStream(new GZIPInputStream(new FileInputStream(new File(tarFileName))));
			TarEntry te = tin.getNextEntry();
			while (te != null) {
				// Entry names are resolved against dest, so an entry such as "../x" is rejected by
				// the following check before anything is written.
				File destPath = new File(dest.toString() + File.separatorChar + te.getName());
				// The IOException is caught below and passed to HandleError, so one bad entry ends
				// the whole run.
				if (!isInside(dest, destPath)) {
					throw new IOException("Entry is outside of the target directory: " + te.getName());
				}
				
				if (te.isDirectory()){
				
					if(!destPath.exists()) {
						destPath.mkdirs();
					}
					
				}else{
					showProgress(new StringBuffer().
						append(STR_COPY_FILE).
						append(te.getName()).toString());
					
					File fdirectory = new File(dest.toString() + File.separatorChar + te.getName());
					
					fdirectory = new File(fdirectory.getParent());
					if (!fdirectory.exists()) 
						fdirectory.mkdirs();
					FileOutputStream fout = new FileOutputStream(destPath);
					// copyEntryContents writes the bytes of the entry the stream is on, so this
					// must come before the next getNextEntry call.
					tin.copyEntryContents(fout);
					fout.close();
				}
				te = tin.getNextEntry();
			}
			
			tin.close();
		} catch (Exception e) {
			HandleError("Error[Get the file from gz]: " + e.getLocalizedMessage());
		}
		
	}
	  
	
	/**
	 * Decides whether a target may be written. A missing or writable file is allowed at once. A
	 * read-only file needs a Y answer; on Y it is deleted so the new copy can be created, and N
	 * leaves it untouched.
	 */
	private boolean checkReadOnly( File fileprop)
	{
		//return false means can not copy to the destination, true means can copy
	    if  (!fileprop.exists() )
	    {
	    	return true;
	    }
	    if (fileprop.canWrite() )
	    {
	    	return true;
	    }
       
	    // readInput exits the process on "exit". Otherwise the loop below repeats the prompt until
	    // the answer is Y or N, in any case.
	    String strContinue = readInput(null, new StringBuffer().
			append(fileprop.getName()).
			append(STR_OVERWRITER_CONFIRM).toString());

	  if (strContinue != null)
	  {
			while( !strContinue.equalsIgnoreCase("Y") && !strContinue.equalsIgnoreCase("N"))
			strContinue = readInput("Invalid input!",
				new StringBuffer().
				append(fileprop.getName()).
				append(STR_OVERWRITER_CONFIRM).toString());
	  }
       else
          strContinue = "N";
      if ( strContinue.equalsIgnoreCase("N") )
      	return false;
        try
        {
        	// File.delete returns false rather than throwing on failure, so the caller may still
        	// meet a failure when it writes the file.
        	fileprop.delete();
        }
        catch(Exception e)
        {
       	
        }
        
       return true;
   }

    
	  
	/**
	 * Extracts one zip entry under strbackup. Declined read-only files and jar manifest files
	 * still return true, and only an exception returns false after HandleError.
	 */
	private boolean dump(String strbackup, ZipFile zf, ZipEntry ze)
	{
        
       try
       {
            BufferedInputStream bis = new BufferedInputStream(zf.getInputStream(ze));
			boolean bcopy = false;
			String name = ze.getName();
			// The manifest test matches the one in unzipJar, so entries never listed for backup
			// are never extracted either.
			if (zf.getName().endsWith(".jar") && (name.endsWith(".MF") || name.endsWith(".LIST"))) {
					bis.close();
					return true;
			}
			File fdirectory = new File(new StringBuffer().append(strbackup).append(STR_SYSTEM_SEPE).append(ze.getName()).toString());
			// The stream is closed before throwing because the catch below does not close it.
			if (!isInside(new File(strbackup), fdirectory)) {
				bis.close();
				throw new IOException("Entry is outside of the target directory: " + ze.getName());
			}
            // This may prompt the user when the target is read-only, so extraction can pause on
            // any entry.
            bcopy = checkReadOnly(fdirectory);
			
           	if (!bcopy) {
               bis.close();
               return true;
           	}
			
			fdirectory = new File(fdirectory.getParent());
			if (!fdirectory.exists()) 
				fdirectory.mkdirs();
            FileOutputStream fos = new FileOutputStream(new StringBuffer().append(strbackup).append(STR_SYSTEM_SEPE).append(ze.getName()).toString());
            // Copying stops after the size recorded in the entry header. For example, 2500 bytes
            // are read as 1024, 1024 and 452, with Math.min keeping the last read from running
            // past the entry.
            int sz = (int) ze.getSize();
            int N = 1024;
            byte[] buf = new byte[N];
            int ln = 0;
            showProgress(new StringBuffer().append(STR_COPY_FILE).append(ze.getName()).toString());
            while(sz > 0 && (ln = bis.read(buf, 0, Math.min(N,sz))) != -1) {
				fos.write(buf, 0, ln);
				sz -= ln;
            }
			bis.close();
			fos.flush();
			fos.close();
        }catch (Exception e) {
			HandleError("Error[Get the file from zip]: " + e.getLocalizedMessage()); 
			return false;
        }
		return true;
    }
	
	/**
	 * Creates backup/vpatch_<number> and its jrun subfolder under strVICPath, even for an empty
	 * list. Files that already exist are backed up. Files that do not exist yet are recorded in
	 * newFileList.txt so that processRollback can delete them later. It always returns true.
	 */
	private boolean backupFiles(final String strbackup, final Vector vecFiles, boolean isJrun)
    {
		File vPatchDir = new File(new StringBuffer().
			append(strVICPath).
			append(STR_SYSTEM_SEPE).
			append(STR_ORI_BACKUP).
			append(STR_SYSTEM_SEPE).
			append("vpatch_").
			append(STR_N_PATCHNUMBER).toString());
		File jrunDir = new File(new StringBuffer().
			append(strVICPath).
			append(STR_SYSTEM_SEPE).
			append(STR_ORI_BACKUP).
			append(STR_SYSTEM_SEPE).
			append("vpatch_").
			append(STR_N_PATCHNUMBER).
			append(STR_SYSTEM_SEPE).
			append("jrun").toString());
				
		if (!vPatchDir.exists())
		{
			vPatchDir.mkdirs();
		}
		if (!jrunDir.exists()){
			jrunDir.mkdirs();
		}
		// With a null or empty list, only the directories are created and no list file is opened.
		if (vecFiles != null && vecFiles.size() > 0 )
    	{
			FileWriter fw = null;
			BufferedWriter bw = null;
			try {

				// An existing list is appended to, so repeated runs under one patch number keep
				// the new-file names from earlier runs.
				File newFile = new File(vPatchDir.getPath()+STR_SYSTEM_SEPE+STR_NEWFILE);
				if (!newFile.exists()) {
					newFile.createNewFile();
					fw = new FileWriter(newFile);
					bw = new BufferedWriter(fw);
				} else {
					fw = new FileWriter(newFile.getPath(), true);
					bw = new BufferedWriter(fw);
				}
				
				for(int isize = 0; isize < vecFiles.size();isize++)
				{
					String strFileName = new StringBuffer().
					append(strbackup).
					append(STR_SYSTEM_SEPE).
					append(vecFiles.elementAt(isize)).toString();
					File fvec = new File(strFileName);
					
					// A name resolving outside strbackup is neither backed up nor listed, matching
					// the containment checks used at extraction time.
					if (!isInside(new File(strbackup), fvec))
					{
						continue;
					}
					// The recorded path is strbackup, the separator and the entry name.
					// processRollback later walks it upward one separator at a time.
					if (!fvec.exists() )
					{
						//add the new file name to newFileList.txt
						try {
							bw.write(fvec.getPath());
							bw.newLine();
						} catch (IOException e) {
							HandleError("Error[write new file name to txt]: " + e.getLocalizedMessage()); 
						}
						continue;
					}
					// The backup root is always strVICPath, whatever strbackup is, and overwrite
					// is false so an earlier backup copy survives.
					backupFile(strVICPath,"" + vecFiles.elementAt(isize),fvec,false,isJrun);

				}
			}catch(IOException e) {
				HandleError("Error[write new file name to txt]: " + e.getLocalizedMessage()); 
			} finally {
				try {
					if (bw != null) {
						bw.close();
					}
					if (fw != null) {
						fw.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
					HandleError("Error[write new file name to txt]: " + e.getLocalizedMessage()); 
				}
			}
			
		}
		return true;
	}

    
	/**
	 * One reader over System.in serves every call, and "exit" in any case ends the run. At end of
	 * input readLine yields null and trim throws, which goes to HandleError.
	 */
	private String  readInput(final String strInputAgain,final String str_prompt)
	{
    	// Enter data using BufferReader
		String strTempInput = null;
		try
        {
            // Reading data using readLine
			if (strInputAgain!= null)
           		showProgress(strInputAgain);
           	showProgress(str_prompt);
           	strTempInput = stdin.readLine();
		   	// Trimming first means " EXIT " also ends the run.
		   	strTempInput = strTempInput.trim();
			
			if ( STR_EXIT.equalsIgnoreCase(strTempInput) )
			{
				exitSys();
			}
        }
        catch(Exception e)
        {
		    HandleError("Error[read infohome the user input]: " + e.getLocalizedMessage());
       }
       return strTempInput;
	}
	
	
	//returns true only when nothing is listening on the server port
	private boolean stopServer()
    {
		Socket echoSocket = null;
		try
		{
			try
			{
				// A successful connection means something is listening, so the socket is closed in
				// finally and the method returns false.
				echoSocket = new Socket(InetAddress.getLocalHost(), INT_PORT);
			}
			catch (UnknownHostException e)
			{
				HandleError("Error[stopServer:Unknown Host! ]: " + e.getLocalizedMessage());
			}
			catch (ConnectException eC)
			{
			    // Connection refused is the only outcome that reports the port as free.
			    return true;
			}
			finally {
				if (echoSocket != null)
				{
                    echoSocket.close();
				}
			}
		}
		catch (IOException e)
		{
			HandleError("Error[stopServer:IOException]:  " + e.getLocalizedMessage());
		}
		// main treats false as a running server and calls HandleError with the shutdown message.
		return false;
    }
	
    /**
     * Prints the error, restores any configuration and archive files already changed, mirrors the
     * message to the log when one is open, then ends the process through exitSys. Callers never
     * get control back.
     */
    private void HandleError(String strError)
    {
       System.out.println(strError);
       rollbackAll();
       if (bWLog)
	       System.err.println(strDate + strError);
       exitSys();
    }
    
    /**
     * Messages go to standard output, and while a log file is open also to the redirected
     * System.err with the time prefix.
     */
    private void showProgress(String strMessage)
    {
      System.out.println(strMessage);
      if (bWLog)
	      System.err.println(strDate + strMessage);
    }
    
    /**
     * Formats the current time twice: as a bracketed prefix with a trailing tab for log lines, and
     * as a compact form used in log file names.
     */
    private void getDate()
		{
			Date date = new Date();
		  	SimpleDateFormat sdf = null;
			sdf = new SimpleDateFormat("[yyyy/MM/dd HH:mm]\t");
			strDate = sdf.format(date);
			sdf = new SimpleDateFormat("yyyyMMdd_HHmm");
			strTempDate = sdf.format(date);
		}
	

	

	/**
	 * Runs one archive install: list the entries, back up the files they would replace, then
	 * extract. The backup must come first, because extraction overwrites the files being saved.
	 */
	private void processSP4patch(final String jarName)
	{
		boolean err = false;
		vecVIC = new Vector();
		Vector vecTemplates = new Vector();
		showProgress(STR_START_SP4);	
		
		showProgress(STR_UNZIP);
		if (jarName != null)
		{
				vecVIC = unzipJar(jarName);
		}

		showProgress(STR_BACKUP);

		// vecTemplates is empty here, so its backup call only makes sure the backup directories
		// exist.
		backupFiles(strVICPath,vecVIC,false);
		backupFiles(strVICPath,vecTemplates,false);


		showProgress(STR_COPY);
		// copyFiles returns false only after HandleError, which has already exited, so the
		// rollback branch below runs only if that changes.
		if (!copyFiles(strVICPath, jarName))
			err = true;


		if (err)
		{
			showProgress(STR_RB);
			rollback(strVICPath,vecVIC);
			rollback(strVICPath,vecTemplates);
			HandleError(STR_FAIL);
		}
	}
	
	
	/**
	 * Replaces the file's content with one line per element, turning each element into a string by
	 * concatenation. A write failure restores files and exits.
	 */
	private void writeFile(File filename,Vector vec)
	{
		try
		{
			FileWriter fout = new FileWriter(filename);
			BufferedWriter bw = new BufferedWriter(fout);
			for (int iwrite = 0; iwrite < vec.size();iwrite++)
			{
				String strContent = vec.elementAt(iwrite) + "";
				bw.write(strContent);
				bw.newLine();
			}
			bw.close();
			fout.close();
		}
		catch(Exception e)
		{
			rollbackAll();
			HandleError("Error[writeFile:Exception]:  " + e.getLocalizedMessage());
		}
	}

	/**
	 * Replaces every line starting with the search text, appends the new line when nothing matched
	 * and toAdd is true, then rewrites the file. With the example format below, the file is
	 * commonpanel.conf, the search text is prominentPanelsMode=3 and the replacement is
	 * prominentPanelsMode=4.
	 */
	private void processReplace(final String strReplace,boolean toAdd)
	{
		//format: file!!searchPrefix!!replacementLine, e.g. commonpanel.conf!!prominentPanelsMode=3!!prominentPanelsMode=4
		String strFileName = strReplace.substring(0,strReplace.indexOf("!!"));
		vecConf.add(strFileName);
		// The file is added to vecConf and backed up before it is rewritten, so rollbackAll can
		// restore it if a later step fails.
		STR_BACKUP_PATH = STR_ORI_BACKUP;
		File ffrom = new File(strVICPath + STR_SYSTEM_SEPE + strFileName);
		backupFile(strVICPath,strFileName,ffrom,false,false);
		
		// The search text and replacement are split at the first "!!" left after the file name.
		// Any further "!!" stays in the replacement.
		String strReplace_Tmp = strReplace.substring(strReplace.indexOf("!!") + 2);
		String searchChar = strReplace_Tmp.substring(0,strReplace_Tmp.indexOf("!!"));
		String rePlaceChar = strReplace_Tmp.substring(strReplace_Tmp.indexOf("!!") + 2);
		showProgress(new StringBuffer().
			append(STR_START_CONF).
			append("  ").
			append(strFileName).toString());
				
		try
		{
			Vector vecContent = new Vector();
			BufferedReader filebr = new BufferedReader(new FileReader(strVICPath + STR_SYSTEM_SEPE + strFileName));
			String strcontect = null;
			boolean bReplace = false;
			while((strcontect = filebr.readLine()) != null)
			{
				// The match is a prefix test, so "prominentPanelsMode=3" also matches a line such
				// as "prominentPanelsMode=30".
				if (strcontect.startsWith(searchChar))
				{
					strcontect = rePlaceChar;
					bReplace = true;
				}
				
				vecContent.add(strcontect);
			}
			// With toAdd false, a file without a match is written back unchanged.
			if (!bReplace)
			{
				if (toAdd)
				{
					 vecContent.add(rePlaceChar);
				}
			}
			filebr.close();
			writeFile(ffrom,vecContent);
		}
		catch(Exception e)
		{
			rollbackAll();
			HandleError("Error[processClasspath:Exception]:  " + e.getLocalizedMessage());
		}
		
	}

	/**
	 * Returns the trimmed text after the first '='. For example, "key = value" gives "value". A
	 * string without '=' gives the whole string trimmed, and null gives "".
	 */
	private String removeEquals(String strRemove)
	{
		if ( strRemove != null )
		{
			int ilocal = strRemove.indexOf("=");
			return strRemove.substring(ilocal + 1).trim();
		}
		return "";
	}

    
    /**
     * Restores rewritten configuration files and the archive's files from backup/vpatch_<number>,
     * then prints the failure message.
     */
    private void rollbackAll()
    {
        // Nothing is restored, and no failure message is printed, while no configuration file has
        // been recorded.
        if (vecConf.size() != 0)
		{
			STR_BACKUP_PATH = STR_ORI_BACKUP;
            rollback(strVICPath,vecConf);
            rollback(strVICPath,vecVIC);

			showProgress(STR_FAIL);
		}
    }

	/**
	 * Restores a patch from backup/vpatch_<number>: top-level backup entries go back into the
	 * install directory, the jrun subfolder goes to strServletPath, and every file listed in
	 * newFileList.txt is removed along with its empty parent directories.
	 */
	private void processRollback(String patchNumber)
	{
		String promt = null;
		// Keeps prompting until the number names a backup folder that holds more than log files.
		// The accepted number is also stored in STR_R_PATCHNUMBER, which names the log file.
		while ( !hasExistPatch(patchNumber) )
		{
			promt =  new StringBuffer().
		    	append("The patch with the number of '").
		        append(patchNumber).
		        append("' doesn't exist, would you like to enter another patch number or enter exit to quit the installation? ").toString();
			STR_R_PATCHNUMBER = patchNumber = readInput(null, promt);
			if ( patchNumber.equalsIgnoreCase("exit") )
			{
				exitSys();
			}
		}
		//create log file 
		createLogFile(strVICPath + STR_SYSTEM_SEPE + STR_ORI_BACKUP + STR_SYSTEM_SEPE + "vpatch_" + STR_R_PATCHNUMBER + STR_SYSTEM_SEPE +"rollback_" + strTempDate + ".log");
		
		showProgress(STR_START_ROLLBACK);
		File fDir = new File(strVICPath + STR_SYSTEM_SEPE + STR_BACKUP_PATH + STR_SYSTEM_SEPE + "vpatch_" +  patchNumber);
        File tDir = null;
		//rollback VIC file
		showProgress(STR_ROLLBACK_VIC);
		
		// Each top-level entry may be a file or a directory. The three-argument copyFile copies
		// either one recursively.
		String [] fileNames = fDir.list();
		for ( int i = 0; i < fileNames.length; i ++ )
		{
			String strName = fileNames[i];
			
			// Top-level backup entries are copied back over the install directory. The jrun tree,
			// the backup and rollback logs, and newFileList.txt are left out.
			if ( strName.equalsIgnoreCase("jrun") 
					|| strName.indexOf("backup_") != -1 && strName.endsWith(".log")
					|| strName.indexOf("rollback_") != -1 && strName.endsWith(".log")
					|| strName.equalsIgnoreCase(STR_NEWFILE)){
				continue;
			}
			fDir = new File(strVICPath + STR_SYSTEM_SEPE + STR_BACKUP_PATH + STR_SYSTEM_SEPE + "vpatch_" + patchNumber + STR_SYSTEM_SEPE + strName);
            tDir = new File(strVICPath + STR_SYSTEM_SEPE + strName );
			// exceptFile is null, so nothing inside the copied directories is skipped.
			copyFile(fDir, tDir, null);	
		}
		
		//rollback all the servlet files
		showProgress(STR_ROLLBACK_SERVLET);
		// The servlet backup was kept apart under jrun so that it can be restored to its own
		// location here.
		fDir = new File(strVICPath + STR_SYSTEM_SEPE + STR_BACKUP_PATH + STR_SYSTEM_SEPE + "vpatch_" + patchNumber + STR_SYSTEM_SEPE + "jrun");
		tDir = new File(strServletPath);
		copyFile(fDir, tDir, null);
		
		//delete all new file name from txt
		File listFile = new File(strVICPath + STR_SYSTEM_SEPE + STR_BACKUP_PATH + STR_SYSTEM_SEPE + "vpatch_" + patchNumber + STR_SYSTEM_SEPE + STR_NEWFILE);
		FileReader fr = null;
		BufferedReader br = null;
		try {
			if (listFile.exists()) {
				fr = new FileReader(listFile);
				br = new BufferedReader(fr);
				String line = null;
				boolean hasMore = true;
				while (hasMore) {
					line = br.readLine();
					if (line == null) {
						hasMore = false;
						continue;
					}
					// Adding a separator makes the first pass take the whole listed path. Later
					// passes drop one component at a time. For example, /i/a/b.txt deletes b.txt,
					// then /i/a if it is empty, then /i if it is empty, and it stops when no
					// separator remains.
					line += STR_SYSTEM_SEPE;
					int i = line.lastIndexOf(STR_SYSTEM_SEPE);
					while (i != -1) {
						line = line.substring(0, i);
						final File file = new File(line);
						final String[] files = file.list();
						// A plain file lists as null and is deleted. A directory is deleted only
						// when it has no entries, so any parent still holding other files stays.
						if (file.exists() && (files == null || files.length == 0)) {
							file.delete();
						}
						i = line.lastIndexOf(STR_SYSTEM_SEPE);
					}
				}
			}

		} catch (Exception e) {
			HandleError("Error[delete all new files]: " + e.getLocalizedMessage());
		} finally {
			try {
				if (br != null) {
					br.close();
				}
				if (fr != null) {
					fr.close();
				}
			} catch (IOException e) {
				HandleError("Error[delete all new files]: " + e.getLocalizedMessage());
			}
		}
		// The list is deleted once processed, so the same names are not pruned again by a later
		// rollback.
		if (listFile.exists()) {
			listFile.delete();
		}
		showProgress(STR_ROLLBACK_SUCCESS);
		return;
	}

	// the function like copyFolder,the difference is that it will not copy the special file
	private void copyFile(File fromFile, File toFile, String exceptFile)
	{
		// Mirrors fromFile onto toFile recursively, skipping entries named exceptFile in any case.
		// A directory creates its target, and a file is copied byte for byte with any failure
		// passed to HandleError.
		if (!toFile.exists()) {
			if (fromFile.isDirectory())
			{
				toFile.mkdirs();
			}
		}
		
		if (fromFile.isDirectory()) {
			File[] files = fromFile.listFiles();
			for (int i = 0; i < files.length; i ++) {
				File file = files[i];
				// except the assigned file
				if (file.getName().equalsIgnoreCase(exceptFile))
					continue;
			
				// Children are placed under the target's absolute path with the platform separator
				// read directly, instead of STR_SYSTEM_SEPE.
				File newToFile = new File(toFile.getAbsolutePath() + System.getProperty("file.separator") + file.getName());
				copyFile(file, newToFile, exceptFile);
			}
		} else if (fromFile.isFile()) {
			showProgress(new StringBuffer().
				append(STR_ROLLBACK).
				append(fromFile.getName()).toString());
			
			try {
			    FileInputStream input = new FileInputStream(fromFile);
			    FileOutputStream output = new FileOutputStream(toFile);

			    byte[] b = new byte[5120];
			    int read;
			    while((read = input.read(b)) != -1) {			
				    output.write(b, 0, read);
				}			
				output.flush();
				output.close();
				input.close();
			} catch(Exception e) {
				 HandleError("Error[rollback the files]: "+ e.getLocalizedMessage());
		    }
		}
	}
	
	//check the patch with the patchNumber exists or not
	private boolean hasExistPatch(String patchNumber)
	{
		boolean result = false;
		File fDir = new File(strVICPath + STR_SYSTEM_SEPE + STR_BACKUP_PATH);
		// Creating the backup root first keeps listFiles from returning null on a fresh install.
		if (!fDir.exists())
			fDir.mkdirs();
		
		File dirName[] = fDir.listFiles();
		for (int i = 0; i < dirName.length; i ++)
		{
			String strName = dirName[i].getName();
			// A patch counts as existing only when its vpatch_<number> folder holds an entry whose
			// name does not contain ".log". A folder with only backup or rollback logs reports
			// false.
			if ( dirName[i].isDirectory() && strName.equalsIgnoreCase("vpatch_" + patchNumber) )
			{
				String allFiles[] = dirName[i].list();
				int j = allFiles.length;
				// The inner loop stops at the first non-log entry, and the outer break stops after
				// the one matching folder.
				while( j-- > 0 )
				{
					if ( allFiles[j].indexOf(".log") >= 0 )
					{
						continue;
					}
					else
					{
						result = true;
						break;
					}
				}	
				break;
			}
		}
		return result;
	}
	/**
	 * Returns true at once when the number is unused. Otherwise it asks whether to reinstall over
	 * the existing backup folder, and only "Y" continues.
	 */
	private boolean continuePatch(String patchNumber)
	{
		boolean result = true;
		String strContinue = "Y";
		if ( hasExistPatch(patchNumber) )
		{
			String promt = new StringBuffer().
				append("The patch with the number of '").
				append(patchNumber).
				append("' has existed, do you want to continue? (Y/N default is N), enter exit to quit the installation. Make sure you have saved the backup ").
				append("directory (vpatch_").append(patchNumber).append(") or you will not be able to rollback to the previous patch installation.").toString();
			strContinue = readInput(null, promt);
			if (strContinue != null)
			{	
				// readInput already exits on "exit", so in practice the loop ends on Y or N.
				while (!strContinue.equalsIgnoreCase("Y") && !strContinue.equalsIgnoreCase("N") && !strContinue.equalsIgnoreCase("exit"))
				strContinue = readInput("Invalid input!", promt);
			}
			else
				strContinue = "N";
		}
		// N and exit both decline. The default is Y when no prompt was shown.
		if ( strContinue.equalsIgnoreCase("N") || strContinue.equalsIgnoreCase("exit"))
			result = false;
		return result;
	}
	/**
	 * Creates the log's folder and opens the file, truncating any existing one. From then on,
	 * everything written to System.err goes there.
	 */
	private void createLogFile(String filename)
	{
		File file = new File(filename);
        File fDir = file.getParentFile();
		if (!fDir.exists())
			fDir.mkdirs();
		try
		{
			FileOutputStream fout = new FileOutputStream(file);
			PrintStream ps = new PrintStream(fout);
			// System.err is replaced for the whole process, so stack traces printed by other code
			// also land in this log.
			System.setErr(ps);
			bWLog = true;
		}
		catch(Exception e)
		{
			bWLog = false;
		}
	}
    
	/**
	 * Runs the same two rollback steps that main runs for "-r".
	 */
	private void errorollback()
	{
		processRollback(STR_R_PATCHNUMBER);
		createMissPath();
		return;
	}
    /**
     * Recreates directories the install expects but a rollback can leave missing. websqlbr/tmp is
     * made on every platform; the package folders and the cleanup of empty docs folders apply only
     * where the upper-cased os.name contains SUN, HP, AIX or LINUX.
     */
    private void createMissPath(){
    	String strPathtmp = strVICPath + STR_SYSTEM_SEPE + "websqlbr" +  STR_SYSTEM_SEPE + "tmp";
    	File newfiletemp = new File (strPathtmp);
    	if(!newfiletemp.exists()){
    		newfiletemp.mkdirs();
    	}  

    	// A missing os.name becomes "", so only the tmp directory is made.
    	String strOS = System.getProperty("os.name");
    	if(strOS != null)
    	{
    		strOS = strOS.toUpperCase();
    	}
    	else
    	{
    		strOS = "";
    	}
    	
    	// These are substring tests, so any OS name containing "HP" or "SUN" matches.
    	if( strOS.indexOf("SUN") != -1  
    		|| strOS.indexOf("HP") != -1
    		|| strOS.indexOf("AIX") != -1
    		|| strOS.indexOf("LINUX") != -1)
    	{
    		//create the j2d folders
    		strPathtmp = strVICPath + STR_SYSTEM_SEPE + "packages" +  STR_SYSTEM_SEPE + "inetsoft" + STR_SYSTEM_SEPE + "report" + STR_SYSTEM_SEPE + "j2d";
    		File filetmp = new File (strPathtmp);
    	
    		if ( !filetmp.exists())
    		{
    		  filetmp.mkdirs();
    		}
				
    		String strPathtmp2 = strVICPath + STR_SYSTEM_SEPE + "packages" +  STR_SYSTEM_SEPE + "inetsoft" + STR_SYSTEM_SEPE + "report" + STR_SYSTEM_SEPE + "pdf" + STR_SYSTEM_SEPE + "j2d";
    		File filetmp2 = new File (strPathtmp2);
    	
    		if (!filetmp2.exists())
    		{
    		  filetmp2.mkdirs();
    		}
		}
		if(strOS.indexOf("SUN") != -1
			|| strOS.indexOf("HP") != -1
			|| strOS.indexOf("AIX") != -1
			|| strOS.indexOf("LINUX") != -1)
		{
			//remove the jtds docs folders when faq_files is empty
			String strdelete = strVICPath + STR_SYSTEM_SEPE + "packages" + STR_SYSTEM_SEPE + "jdbc" + STR_SYSTEM_SEPE +"jtds" + STR_SYSTEM_SEPE + "docs" + STR_SYSTEM_SEPE + "faq_files";
			String strdelete2 = strVICPath + STR_SYSTEM_SEPE + "packages" + STR_SYSTEM_SEPE + "jdbc" + STR_SYSTEM_SEPE +"jtds" + STR_SYSTEM_SEPE + "docs";
			String strdelete3 = strVICPath + STR_SYSTEM_SEPE + "packages" + STR_SYSTEM_SEPE + "jdbc" + STR_SYSTEM_SEPE +"jtds";
			File filedel = new File (strdelete);
			File filedel2 = new File (strdelete2);
			File filedel3 = new File (strdelete3);
			
			// The chain is removed from the innermost level outward. File.delete fails on a
			// non-empty directory, so docs and its parent go only when they are already empty too.
			if  (filedel.isDirectory()){
				String allFiles[] = filedel.list();
				if(allFiles.length == 0)
				{
					filedel.delete();
					filedel2.delete();
					filedel3.delete();
				}
			}

				
    		//create the controller folder
			String strPathtmp3 = strVICPath + STR_SYSTEM_SEPE + "packages" +  STR_SYSTEM_SEPE + "com" + STR_SYSTEM_SEPE + "viador" + STR_SYSTEM_SEPE + "uiframework" + STR_SYSTEM_SEPE + "shared"  + STR_SYSTEM_SEPE + "controller";
    		File filetmp3 = new File (strPathtmp3);
    		
    		if ( !filetmp3.exists())
    		{
    		  filetmp3.mkdirs();
    		}
			
			//create the migration folder
			String strPathtmp4 = strVICPath + STR_SYSTEM_SEPE + "packages" +  STR_SYSTEM_SEPE + "com" + STR_SYSTEM_SEPE + "viador" + STR_SYSTEM_SEPE + "report" + STR_SYSTEM_SEPE + "server"  + STR_SYSTEM_SEPE + "util" + STR_SYSTEM_SEPE + "migration";
    		File filetmp4 = new File (strPathtmp4);
    		
    		if ( !filetmp4.exists())
    		{
    		  filetmp4.mkdirs();
    		}
    	}

    }

	/**
	 * Runs either an install with -s and -n, or a rollback with -r, as checkParamValid allows. It
	 * prints the completion message when either path returns normally. Any exception that reaches
	 * here is printed, and the method returns instead of exiting.
	 */
	public static void main(final String[] args)
	{
		vecConf = new Vector();
		
		// This must run before the instance is created, since instance fields such as WEBPATH are
		// built from the separator.
		String strSepe = System.getProperty("file.separator");
		
		if (strSepe != null)
		{
			STR_SYSTEM_SEPE = strSepe;
		}
                
                try
                {
                    // Fields such as the stdin reader are initialised here, after the static setup
                    // above.
                    PatchForMM patchf = new PatchForMM();
                    
                    if (  !patchf.checkParamValid(args) )
                    {
                            System.out.println(STR_ARGS);
                            System.exit(-1);
                    }
					
					// rollback.txt in the working directory marks an unfinished run. It is created
					// here and by exitSys, and deleted only after a completed install or rollback, or
					// when the user declines to reuse an existing patch number.
					File rollbat = new File("rollback.txt");
					if(!rollbat.exists()){
						rollbat.createNewFile();
					}

                    patchf.getDate();
                    patchf.showProgress(STR_START);
					// Every later path is built on strVICPath, so the install directory must be
					// settled before any patch or rollback step.
					patchf.checkVICPath(null);
               				     
					// The log file is opened only after the user agrees to continue, so declining
					// leaves no log in the backup folder.
					if (STR_N_PATCHNUMBER != null)
					{
						if ( patchf.continuePatch(STR_N_PATCHNUMBER) )
						{
							patchf.createLogFile(strVICPath + STR_SYSTEM_SEPE + STR_ORI_BACKUP + STR_SYSTEM_SEPE + "vpatch_" + STR_N_PATCHNUMBER + STR_SYSTEM_SEPE +"backup_" + strTempDate + ".log");
							// The install refuses to run while anything still answers on the
							// server port.
							if (!patchf.stopServer())
							{
								patchf.HandleError(STR_SHUTDOWN_SERVER);
							}

							if (STR_SP4_PATCH != null)
							{
							
								// Without -s there is nothing to extract, but checkParamValid
								// already requires -s whenever -n is given.
								patchf.processSP4patch(STR_SP4_PATCH);
							}
						
							File rollbatt = new File("rollback.txt");
							if(rollbatt.exists()) {
								rollbatt.delete();
							}
						}
						else
						{
							// Declined: nothing was installed, so no marker and no completion message.
							new File("rollback.txt").delete();
							return;
						}
					}

					// checkParamValid keeps -r apart from -n, so at most one of these two branches
					// runs.
					if (STR_R_PATCHNUMBER != null)
					{
						patchf.processRollback(STR_R_PATCHNUMBER);
					     		patchf.createMissPath();
						File rollbatt = new File("rollback.txt");
						if(rollbatt.exists()) {
							rollbatt.delete();
							}
					}
										
		    		// This runs only when neither branch exited the process, so reaching it means
		    		// the chosen path completed.
		    		patchf.showProgress(STR_SUCCESS);
               
                    
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
	
		
		

	}
	/**
	 * Every abnormal exit leaves the rollback.txt marker in the working directory and ends with
	 * status -1. Failure to create the marker is ignored.
	 */
	private void exitSys(){
		try{
			File rollbatt = new File("rollback.txt");
			if(!rollbatt.exists())
				rollbatt.createNewFile();
		}catch (Exception e){
		
		}
		System.exit(-1);
	}
    /**
     * Prints only while the debug flag is true; it starts false.
     */
    private void debug(String msg)	{
   		if (debug) {
   			System.out.println(msg);
   		}		
	}     
    /**
     * Rewrites newFileList.txt for the current patch number, replacing each line exactly equal to
     * fromLine with toLine. It writes to a sibling temporary file, deletes the original and
     * renames the temporary file into its place.
     */
    private void rplsLine(String fromLine,String toLine) {
    	FileInputStream fin = null;
    	BufferedReader rdr = null;
    	BufferedWriter writer = null;
        
        File originalFile = new File(new StringBuffer().
            append(strVICPath).
            append(STR_SYSTEM_SEPE).
            append(STR_ORI_BACKUP).
            append(STR_SYSTEM_SEPE).
            append("vpatch_").
            append(STR_N_PATCHNUMBER).
            append(STR_SYSTEM_SEPE).
            append(STR_NEWFILE).toString());
    	

    	//Initializing the updated file
    	File newFile = new File(new StringBuffer().
    		append(originalFile.getPath()).
    		append(".bak1119").toString());
    	    

    	try {
    		
    		fin = new FileInputStream(originalFile);
    		rdr = new BufferedReader(new InputStreamReader(fin));
    		writer = new BufferedWriter(new FileWriter(newFile));

    		String content;
    		
    				
		    //Read from the original file and write to the new file
    		while ((content = rdr.readLine()) != null) {
    		
    			debug(new StringBuffer().append("Content=").append(content).toString());
    			// The match is exact and case-sensitive, unlike the prefix match used in
    			// processReplace.
    			if (content.equals(fromLine)) {
    				content = toLine;
    				debug(new StringBuffer().append("new content=").append(content).toString());   				
    				
    			}
	    		writer.write(content);
	    		writer.newLine();
	    		writer.flush();
	    	}
    	} catch (IOException e) {    		
    		e.printStackTrace();
    	} finally {
    		try {
    			if(rdr != null) rdr.close();    			
    			if(writer != null) writer.close();
    			if(fin != null) fin.close();
    		} catch(IOException e) {
    			e.printStackTrace();
    		}
    	}
    	
    	//Deleting the original file
		debug(new StringBuffer().append("Deleting original file=").append(originalFile.getName()).toString());
    	// The original is deleted even after a read error, leaving whatever the temporary file
    	// holds to take its name.
    	originalFile.delete();

    	//Renaming the new file with the original file name
    	debug("Renaming new file");
    	newFile.renameTo(originalFile);
    	    	
    }     
}
