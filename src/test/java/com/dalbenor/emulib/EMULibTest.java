/*
 * Tests EMULib helpers and FileInfo against the Robolectric application context. They cover
 * turning URIs back into paths or copies, choosing between the game's folder and the data folder
 * for storage files, the CRC of classes.dex inside the package file, edition checks by package
 * name, game ids, and unzipping. withPackage wraps a context so that one test can act as another
 * package name or package file.
 */
package com.dalbenor.emulib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EMULibTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private final Context app = RuntimeEnvironment.getApplication();
  private final EMULib lib = new EMULib(app);

  private static Context withPackage(final Context base, final String pkg, final String codePath)
  {
    return new ContextWrapper(base) {
      // A null argument keeps the wrapped context's own value.
      @Override public String getPackageName() { return pkg != null ? pkg : super.getPackageName(); }
      @Override public String getPackageCodePath() { return codePath != null ? codePath : super.getPackageCodePath(); }
    };
  }

  @Test
  public void copyUriToFileTurnsTheProgramsUrisBackIntoPathsAndCopiesOthers() throws Exception
  {
    String path = "/sdcard/My Games/mario.nes";
    // Each of the three URI forms maps back to the decoded path, including the space in My Games.
    assertEquals(path, lib.copyUriToFile(Uri.parse("content://.filecontent/file" + Uri.encode(path))));
    assertEquals(path, lib.copyUriToFile(Uri.parse("content:///" + Uri.encode(path))));
    assertEquals(path, lib.copyUriToFile(Uri.fromFile(new File(path))));

    Uri other = Uri.parse("content://downloads/files/zelda.nes");
    // Any other URI is read through the content resolver and copied into the data folder under its
    // last path segment.
    shadowOf(app.getContentResolver()).registerInputStream(other, new ByteArrayInputStream("NES\u001Adata".getBytes("ISO-8859-1")));
    String copy = lib.copyUriToFile(other);
    assertEquals(new File(lib.getDataDir(), "zelda.nes").getAbsolutePath(), copy);
    assertEquals("NES\u001Adata", new String(Files.readAllBytes(new File(copy).toPath()), "ISO-8859-1"));
    // This URI has no registered stream, so it yields null.
    assertNull(lib.copyUriToFile(Uri.parse("content://downloads/files/missing.nes")));
  }

  @Test
  public void resolveStorageFileFindsTheGamesNeighbourThenTheDataFolder() throws Exception
  {
    File game = tmp.newFile("game.nes");
    String sta = game.getPath().replace(".nes", ".sta");
    // getStoragePath keeps the file name but moves it into the data folder.
    assertEquals(new File(lib.getDataDir(), "game.sta").getPath(), lib.getStoragePath(sta));

    // With neither file present, a new file goes beside the game unless setPreferAppDir(true) is
    // in effect.
    assertEquals("new files go next to the game", sta, lib.resolveStorageFile(sta).getPath());
    lib.setPreferAppDir(true);
    assertEquals("or to the data folder when preferred", lib.getStoragePath(sta), lib.resolveStorageFile(sta).getPath());
    lib.setPreferAppDir(false);

    new File(lib.getStoragePath(sta)).createNewFile();
    // An existing data-folder copy is found even with the preference off.
    assertEquals(lib.getStoragePath(sta), lib.resolveStorageFile(sta).getPath());
    new File(sta).createNewFile();
    // When both copies exist, the one beside the game wins.
    assertEquals(sta, lib.resolveStorageFile(sta).getPath());
  }

  @Test
  public void dexCrcIsTheClassesDexCrcAndZeroWithoutOne() throws Exception
  {
    assertEquals("this build packages no classes.dex, so the integrity checks pass",
      app.getResources().getInteger(R.integer.check_code), lib.getDexCrc());

    File apk = tmp.newFile("app.apk");
    // The CRC is taken over these uncompressed entry bytes.
    byte[] dex = "dex\n035\0classes".getBytes("ISO-8859-1");
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk)))
    { zip.putNextEntry(new ZipEntry("classes.dex")); zip.write(dex); }
    CRC32 crc = new CRC32(); crc.update(dex);
    assertEquals(crc.getValue(), new EMULib(withPackage(app, null, apk.getPath())).getDexCrc());
    // A package file that does not exist gives 0.
    assertEquals(0, new EMULib(withPackage(app, null, tmp.getRoot() + "/none.apk")).getDexCrc());
  }

  @Test
  public void onlyTheFreeEditionIsLockedAndItPointsAtTheFullOne()
  {
    // The Robolectric application's package counts as the full edition.
    assertFalse(lib.isFeatureLocked());
    assertEquals("com.dalbenor.ines", lib.getTargetPackage());
    EMULib free = new EMULib(withPackage(app, "com.dalbenor.ines.free", null));
    assertTrue(free.isFeatureLocked());
    assertEquals("com.dalbenor.ines", free.getTargetPackage());
    assertEquals("com.dalbenor.ines", free.getBasePackage());
  }

  @Test
  public void fileInfoGivesStableIdsWithSystemPrefixes() throws Exception
  {
    // The buffer is 16 header bytes plus 0x4000 bytes. Setting byte 4 to 1 is reported as 16kB
    // PRG, and nes[20] changes one data byte.
    byte[] nes = new byte[16 + 0x4000];
    System.arraycopy("NES\u001A".getBytes("ISO-8859-1"), 0, nes, 0, 4);
    nes[4] = 1; nes[20] = 42;
    File plain = tmp.newFile("a.nes"), gz = tmp.newFile("a.nes.gz");
    Files.write(plain.toPath(), nes);
    try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) { out.write(nes); }
    String id = FileInfo.getId(plain.getPath());
    assertTrue(id, id.matches("NES-[0-9A-F]{8}"));
    // The gzipped copy gives the same id, so the id is computed from the decompressed bytes.
    assertEquals(id, FileInfo.getId(gz.getPath()));
    assertEquals("NES: mapper 0, 16kB PRG, 0kB CHR", new FileInfo(plain.getPath()).toString());

    byte[] gb = new byte[0x8000];
    // With these bytes the file is recognised as a GB game and its id gets the GB- prefix.
    gb[0x104] = (byte)0xCE; gb[0x105] = (byte)0xED; gb[0x106] = 0x66; gb[0x107] = 0x66;
    File gbFile = tmp.newFile("b.gb");
    Files.write(gbFile.toPath(), gb);
    assertTrue(FileInfo.getId(gbFile.getPath()).startsWith("GB-"));
    nes[21] = 1;
    Files.write(plain.toPath(), nes);
    // Changing one more data byte changes the id.
    assertNotEquals(id, FileInfo.getId(plain.getPath()));

    // An unreadable file has no id, and this id has no known name.
    assertNull(FileInfo.getId(tmp.getRoot() + "/missing.nes"));
    assertNull(FileInfo.lookupName(app, id));
  }

  @Test
  public void unzipExtractsAnArchiveAndFailsOnABadOne() throws Exception
  {
    File zipFile = tmp.newFile("cheats.zip");
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile)))
    { zip.putNextEntry(new ZipEntry("Cheats/ROOT.chts")); zip.write("[Menu]".getBytes()); }
    File dir = tmp.newFolder("out");
    assertTrue(EMULib.unzip(dir.getPath(), zipFile.getPath()));
    assertEquals("[Menu]", new String(Files.readAllBytes(new File(dir, "Cheats/ROOT.chts").toPath())));

    File bad = tmp.newFile("bad.zip");
    Files.write(bad.toPath(), "not a zip".getBytes());
    assertFalse(EMULib.unzip(dir.getPath(), bad.getPath()));
  }
}
