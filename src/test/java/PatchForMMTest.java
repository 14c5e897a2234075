/*
 * Drives the patch tool end to end. Each test builds an install directory and a patch archive in a
 * JUnit temporary folder, starts the tool as a child JVM through run, then checks the exit status,
 * the captured console text and the files left in the install and working directories. setUp gives
 * every test a fresh install whose lib/app.conf reads "old", so a later "old" or "new" shows
 * whether a patch was skipped, applied or rolled back. archive and tarGz build the two archive
 * formats from name/content pairs, and log gathers a patch's log files from its backup directory.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ice.tar.TarEntry;
import com.ice.tar.TarOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs PatchForMM as its users do: a child java process in its own working directory, with
 * -DINFOHOME naming an install directory made here and each prompt's answer on standard input.
 */
public class PatchForMMTest
{
	/**
	 * The rule creates and deletes the root around each test, so work, inst and the archives never
	 * carry over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File work;
	private File inst;
	/**
	 * Merged stdout and stderr of the latest run call; each run overwrites it, so an assertion on
	 * it must follow the run it checks.
	 */
	private String output;

	@Before
	public void setUp() throws Exception
	{
		work = tmp.newFolder("work");
		inst = makeInstall("inst");
		// This "old" content is the baseline that every test compares against.
		write(new File(inst, "lib/app.conf"), "old");
	}

	@Test
	public void installsJarBackingUpReplacedFilesAndListingNewOnes() throws Exception
	{
		File jar = archive("p.jar", "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n",
			"lib/app.conf", "new", "added/new.conf", "added");

		assertEquals(0, run(inst, "", "-s", jar.getPath(), "-n", "1"));

		assertEquals("new", read(new File(inst, "lib/app.conf")));
		assertEquals("added", read(new File(inst, "added/new.conf")));
		// The replaced file is expected under backup/vpatch_<n> with its relative path kept, where
		// n is the -n value.
		assertEquals("old", read(new File(inst, "backup/vpatch_1/lib/app.conf")));
		// File.separator is used because the list is expected to hold paths in platform form.
		assertTrue(read(new File(inst, "backup/vpatch_1/newFileList.txt")).contains("added" + File.separator + "new.conf"));
		// The manifest entry must not be extracted into the install.
		assertFalse(new File(inst, "META-INF").exists());
		assertTrue(log(inst, 1, "backup_").contains("Copying file  lib/app.conf"));
		assertFalse(new File(work, "rollback.txt").exists());
	}

	@Test
	public void installsGzipTar() throws Exception
	{
		File gz = tarGz("p.gz", "lib/app.conf", "new", "added/new.conf", "added");

		assertEquals(0, run(inst, "", "-s", gz.getPath(), "-n", "2"));

		assertEquals("new", read(new File(inst, "lib/app.conf")));
		assertEquals("added", read(new File(inst, "added/new.conf")));
		assertEquals("old", read(new File(inst, "backup/vpatch_2/lib/app.conf")));
	}

	@Test
	public void rollsBackAnInstalledPatch() throws Exception
	{
		write(new File(inst, "version.txt"), "old");
		File zip = archive("p.zip", "lib/app.conf", "new", "version.txt", "new", "added/new.conf", "added");
		assertEquals(0, run(inst, "", "-s", zip.getPath(), "-n", "3"));

		// -r 3 undoes the patch installed with -n 3 just above, so the same inst has to be reused.
		assertEquals(0, run(inst, "", "-r", "3"));

		assertEquals("old", read(new File(inst, "lib/app.conf")));
		assertEquals("old", read(new File(inst, "version.txt")));
		assertFalse(new File(inst, "added").exists());
		// websqlbr/tmp is expected after rollback, although makeInstall creates only
		// websqlbr/user.
		assertTrue(new File(inst, "websqlbr/tmp").isDirectory());
		assertTrue(log(inst, 3, "rollback_").contains("Rollback successfully!"));
	}

	@Test
	public void rollbackOfAnUnknownNumberAsksForAnother() throws Exception
	{
		// "exit" answers the prompt for another patch number.
		assertEquals(255, run(inst, "exit\n", "-r", "99"));
		assertTrue(output.contains("'99' doesn't exist"));
		assertTrue(new File(work, "rollback.txt").exists());
	}

	@Test
	public void refusesWrongArguments() throws Exception
	{
		// -n is given without its value. Each refusal in this test must leave the working
		// directory empty and create no backup directory, which is checked after all three runs.
		assertEquals(255, run(inst, "", "-s", "p.jar", "-n"));
		assertTrue(output.contains("Please enter the correct command"));
		assertEquals(255, run(inst, "", "-n", "4", "-x", "y"));
		assertTrue(output.contains("when the '-n' is used"));
		assertEquals(255, run(inst, "", "-r", "4", "-n", "4"));
		assertTrue(output.contains("when the '-r' is used"));
		assertEquals(0, work.list().length);
		assertFalse(new File(inst, "backup").exists());
	}

	@Test
	public void asksForTheInstallDirectoryWhenInfohomeIsNotOne() throws Exception
	{
		// A vpatch_5 that already exists brings up the "has existed" prompt, which the second
		// input line answers with Y.
		write(new File(inst, "backup/vpatch_5/lib/app.conf"), "older");
		File jar = archive("p.jar", "lib/app.conf", "new");

		// both prompts answered through one piped input
		assertEquals(0, run(tmp.getRoot(), inst.getPath() + "\nY\n", "-s", jar.getPath(), "-n", "5"));
		// tmp's root lacks the entries makeInstall creates, so the tool is expected to reject it
		// and take inst's path from the first input line.
		assertTrue(output.contains("is not a valid vic directory"));
		assertTrue(output.contains("'5' has existed"));
		assertEquals("new", read(new File(inst, "lib/app.conf")));

		write(new File(inst, "lib/app.conf"), "old");
		// Answering "exit" at the directory prompt is expected to end with status 255 and leave
		// the file unpatched.
		assertEquals(255, run(tmp.getRoot(), "exit\n", "-s", jar.getPath(), "-n", "6"));
		assertEquals("old", read(new File(inst, "lib/app.conf")));
		assertTrue(new File(work, "rollback.txt").exists());
	}

	@Test
	public void anExistingPatchNumberAsksBeforeGoingOn() throws Exception
	{
		write(new File(inst, "backup/vpatch_8/lib/app.conf"), "older");
		File jar = archive("p.jar", "lib/app.conf", "new");

		// N declines to go on over the existing backup: the status is still 0, and neither the
		// install nor the old backup changes.
		assertEquals(0, run(inst, "N\n", "-s", jar.getPath(), "-n", "8"));

		assertTrue(output.contains("'8' has existed"));
		assertEquals("old", read(new File(inst, "lib/app.conf")));
		assertEquals("older", read(new File(inst, "backup/vpatch_8/lib/app.conf")));
	}

	@Test
	public void stopsWhileTheServerListens() throws Exception
	{
		File jar = archive("p.jar", "lib/app.conf", "new");
		// Port 6889 stays bound for the whole run, and the child is expected to refuse with 255
		// and log text containing "then shut down". The finally releases the port even when the
		// assertion fails.
		ServerSocket server = new ServerSocket(6889);
		try
		{
			assertEquals(255, run(inst, "", "-s", jar.getPath(), "-n", "9"));
		}
		finally
		{
			server.close();
		}
		assertEquals("old", read(new File(inst, "lib/app.conf")));
		assertTrue(log(inst, 9, "backup_").contains("then shut down"));
	}

	@Test
	public void refusesEntriesOutsideTheInstallDirectory() throws Exception
	{
		File outside = new File(tmp.getRoot(), "outside.txt");
		// The "../" entries point at tmp's root, one level above inst; both formats must be
		// refused, and outside.txt must not appear.
		File zip = archive("p.zip", "../outside.txt", "x");
		File gz = tarGz("p.gz", "../outside.txt", "x");

		assertEquals(255, run(inst, "", "-s", zip.getPath(), "-n", "10"));
		assertTrue(output.contains("outside of the target directory"));
		assertEquals(255, run(inst, "", "-s", gz.getPath(), "-n", "11"));
		assertTrue(output.contains("outside of the target directory"));
		assertFalse(outside.exists());
	}

	/**
	 * Starts the tool with this JVM's java binary and classpath, so PatchForMM and the tar classes
	 * resolve as they do in the test. All input is written and stdin closed before any output is
	 * read, so a prompt beyond the given lines meets end of input. stderr is merged into stdout
	 * and drained before waitFor, so the child cannot stall on a full pipe; the child's exit
	 * status is returned.
	 */
	private int run(File infohome, String input, String... args) throws Exception
	{
		List<String> cmd = new ArrayList<String>(Arrays.asList(
			new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-cp", System.getProperty("java.class.path"),
			"-DINFOHOME=" + infohome.getPath(), "PatchForMM"));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).directory(work).redirectErrorStream(true).start();
		OutputStream in = p.getOutputStream();
		in.write(input.getBytes(StandardCharsets.UTF_8));
		in.close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream is = p.getInputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = is.read(b)) != -1)
			out.write(b, 0, n);
		output = out.toString("UTF-8");
		return p.waitFor();
	}

	private File makeInstall(String name) throws Exception
	{
		// The websqlbr/user directory and the Universal.conf file are what this test treats as an
		// install.
		File dir = tmp.newFolder(name);
		new File(dir, "websqlbr/user").mkdirs();
		new File(dir, "Universal.conf").createNewFile();
		return dir;
	}

	// name/content pairs into a jar or zip
	private File archive(String name, String... entries) throws Exception
	{
		File f = new File(tmp.getRoot(), name);
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(f));
		// Arguments alternate name and content, so an odd count throws
		// ArrayIndexOutOfBoundsException when it reaches the last name.
		for (int i = 0; i < entries.length; i += 2)
		{
			zos.putNextEntry(new ZipEntry(entries[i]));
			zos.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			zos.closeEntry();
		}
		zos.close();
		return f;
	}

	// name/content pairs into a gzip tar
	private File tarGz(String name, String... entries) throws Exception
	{
		File f = new File(tmp.getRoot(), name);
		TarOutputStream tos = new TarOutputStream(new GZIPOutputStream(new FileOutputStream(f)));
		for (int i = 0; i < entries.length; i += 2)
		{
			byte[] data = entries[i + 1].getBytes(StandardCharsets.UTF_8);
			TarEntry te = new TarEntry(entries[i]);
			// The size has to be set before putNextEntry, since the tar header written there
			// records it.
			te.setSize(data.length);
			tos.putNextEntry(te);
			tos.write(data);
			tos.closeEntry();
		}
		tos.close();
		return f;
	}

	private String log(File home, int patch, String prefix) throws Exception
	{
		// Joins every file in backup/vpatch_<patch> whose name starts with prefix and ends in
		// .log, for example backup_ for installs and rollback_ for rollbacks. Listing order is
		// unspecified, so callers check only with contains.
		File[] logs = new File(home, "backup/vpatch_" + patch).listFiles();
		StringBuilder sb = new StringBuilder();
		for (File l : logs)
			if (l.getName().startsWith(prefix) && l.getName().endsWith(".log"))
				sb.append(read(l));
		return sb.toString();
	}

	private static void write(File f, String s) throws Exception
	{
		// Missing parents are created, so tests can write nested paths such as
		// backup/vpatch_5/lib/app.conf directly.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File f) throws Exception
	{
		// UTF-8 matches write, so the text read back compares exactly with what was written.
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}
