/*
 * Exercises FilesUtil on a fresh temporary folder. It covers zipping and unzipping with an
 * exclusion pattern and rejecting archive entries and paths that climb out of their base. It also
 * covers synchronizing, moving and deleting folder trees, and creating a company folder through
 * CompaniesUtil.
 */
package es.caldevel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilesUtilTest {

	/**
	 * JUnit creates a new folder for each test and deletes it afterwards.
	 */
	@TempDir
	Path tmp;

	@Test
	void zipsAFolderAndUnzipsItBack() throws IOException {
		File src = tmp.resolve("src").toFile();
		write(new File(src, "a.txt"), "uno");
		write(new File(src, "sub/b.txt"), "dos");
		write(new File(src, "sub/skip.log"), "tres");
		File zip = tmp.resolve("out.zip").toFile();

		// The pattern matches every .log file, so skip.log is missing from the unzipped copy.
		FilesUtil.zip(src, zip, true, null, new String[] { ".*\\.log" });
		File dest = tmp.resolve("dest").toFile();

		assertTrue(FilesUtil.unZip(zip, dest));
		assertEquals("uno", read(new File(dest, "a.txt")));
		assertEquals("dos", read(new File(dest, "sub/b.txt")));
		assertFalse(new File(dest, "sub/skip.log").exists());
	}

	@Test
	void refusesPathsThatLeaveTheBaseFolder() throws IOException {
		// a sibling whose name starts like the target folder: a prefix check without separator lets it through
		File zip = tmp.resolve("slip.zip").toFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// Resolved from dest, this entry lands in dest-evil, whose path starts with the same
			// characters as dest.
			out.putNextEntry(new ZipEntry("../dest-evil/x.txt"));
			out.write('x');
			out.closeEntry();
		}
		assertFalse(FilesUtil.unZip(zip, tmp.resolve("dest").toFile()));
		assertFalse(tmp.resolve("dest-evil").toFile().exists());

		assertFalse(FilesUtil.checkValidPath("eventos/../../etc/passwd"));
		// A percent-encoded dot-dot-slash is refused like a plain one.
		assertFalse(FilesUtil.checkValidPath("eventos/%2e%2e%2fetc"));
		assertTrue(FilesUtil.checkValidPath("eventos/12/m_banner.jpg"));
		assertFalse(FilesUtil.isSecurePath("/eventos/../empresas/1"));
		// Refused although it holds no dot-dot, unlike the logos path below.
		assertFalse(FilesUtil.isSecurePath("/empresas/1/backup/x.jpg"));
		assertTrue(FilesUtil.isSecurePath("/empresas/1/logos/logo.svg"));
	}

	@Test
	void synchronizesAndMovesAFolderThenDeletesItsTree() throws IOException {
		File origin = tmp.resolve("origin").toFile();
		File destination = tmp.resolve("destination").toFile();
		write(new File(origin, "a.txt"), "new");
		write(new File(origin, "sub/b.txt"), "b");
		write(new File(destination, "a.txt"), "old");

		// Without overwrite, the existing a.txt keeps its old text while the missing sub/b.txt is
		// copied in.
		FilesUtil.synchronizeDirectory(origin, destination, false);
		assertEquals("old", read(new File(destination, "a.txt")));
		assertEquals("b", read(new File(destination, "sub/b.txt")));

		// With overwrite, a.txt takes the origin's new content.
		FilesUtil.synchronizeDirectory(origin, destination, true);
		assertEquals("new", read(new File(destination, "a.txt")));

		// moving keeps the subfolders
		assertTrue(FilesUtil.moveFolder(origin, tmp.resolve("moved").toString(), true));
		assertEquals("b", read(tmp.resolve("moved/sub/b.txt").toFile()));

		// the whole tree, subfolders included, goes with its top folder
		assertTrue(FilesUtil.deleteFolder(destination, true, true));
		assertFalse(destination.exists());
	}

	@Test
	void createsTheCompanyFolderUnderDirectorioArchivos() throws Exception {
		// Builds directorio.archivos/empresas/990001 and returns its absolute path.
		String dir = CompaniesUtil.createOrganizationDirectory(990001);
		try {
			assertEquals(new File(ConfiguracionTicketing.getParametroConfig("directorio.archivos"), "empresas/990001").getAbsolutePath(), dir);
			assertTrue(new File(dir).isDirectory());
			// A second call on the existing folder returns the same path.
			assertEquals(dir, CompaniesUtil.createOrganizationDirectory(990001));
		} finally {
			FileUtils.deleteDirectory(new File(dir));
		}
	}

	/**
	 * Using UTF-8 for both write and read keeps the comparisons independent of the platform
	 * charset.
	 */
	private static void write(File file, String text) throws IOException {
		FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
	}

	private static String read(File file) throws IOException {
		return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
	}
}
