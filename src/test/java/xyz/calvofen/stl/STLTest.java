/*
 * Tests STL reading and writing by writing small ASCII or binary fixtures into a temporary folder,
 * loading them, and comparing each triangle's normal and corners with 12-float facet rows. Save
 * tests write a file, reload it and compare again. Because OFF's normals are longer than FACETS',
 * reloading a save shows whether normals were recalculated or kept.
 */
package xyz.calvofen.stl;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import processing.core.PVector;

public class STLTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	// 1面ごとに 法線, 頂点 a, b, c
	static final float[][] FACETS = { { 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0 },
			{ 1, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1 } };
	// 同じ面で、法線の長さだけ違う (recalc で FACETS の法線になる)
	static final float[][] OFF = { { 0, 0, 2, 0, 0, 0, 1, 0, 0, 0, 1, 0 },
			{ 3, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1 } };

	String path(String name) {
		return new File(dir.getRoot(), name).getPath();
	}

	/**
	 * Writes CRLF-terminated ASCII: each row's first three floats form the facet normal line and
	 * the other nine form three vertex lines.
	 */
	static String ascii(String path, float[][] facets) throws IOException {
		StringBuilder s = new StringBuilder("solid test\r\n");
		for (float[] f : facets) {
			for (int i = 0; i < 12; i += 3) {
				s.append(i == 0 ? "facet normal " : "vertex ").append(f[i]).append(" ")
						.append(f[i + 1]).append(" ").append(f[i + 2]).append("\r\n");
			}
			s.append("endloop\r\nendfacet\r\n");
		}
		Files.write(Paths.get(path), s.append("endsolid\r\n").toString().getBytes());
		return path;
	}

	/**
	 * Layout is an 80-byte header, a little-endian int count, then 50 bytes per facet (twelve
	 * floats and a zero attribute), so two facets make 184 bytes; count is written as given, not
	 * taken from facets.
	 */
	static String bin(String path, String header, int count, float[][] facets) throws IOException {
		ByteBuffer b = ByteBuffer.allocate(84 + 50 * facets.length).order(ByteOrder.LITTLE_ENDIAN);
		b.put(header.getBytes()).position(80);
		b.putInt(count);
		for (float[] f : facets) {
			for (float x : f) {
				b.putFloat(x);
			}
			b.putShort((short) 0);
		}
		Files.write(Paths.get(path), b.array());
		return path;
	}

	static void assertMesh(float[][] facets, STL s) {
		assertEquals(facets.length, s.tri.length);
		// Expects three vertex entries per triangle, so shared corners are not merged.
		assertEquals(facets.length * 3, s.vertex.length);
		for (int i = 0; i < facets.length; i++) {
			float[] f = facets[i];
			Tri t = s.tri[i];
			PVector[] got = { t.nor, t.a, t.b, t.c };
			for (int j = 0; j < 4; j++) {
				assertEquals(new PVector(f[j * 3], f[j * 3 + 1], f[j * 3 + 2]), got[j]);
			}
		}
	}

	@Test
	public void readsASCII() throws IOException {
		assertMesh(FACETS, new STL(ascii(path("a.stl"), FACETS)));
	}

	@Test
	public void readsBinaryWithCountCappedAtWhatTheFileHolds() throws IOException {
		assertMesh(FACETS, new STL(bin(path("b.stl"), "", 2, FACETS)));
		// A count of 1000 over 184 bytes must still give (184 - 84) / 50 = 2 triangles.
		assertMesh(FACETS, new STL(bin(path("c.stl"), "", 1000, FACETS)));
		// 多くのバイナリはヘッダーが solid で始まる
		assertMesh(FACETS, new STL(bin(path("s.stl"), "solid part", 2, FACETS)));
	}

	@Test
	public void emptyOrMissingFileGivesEmptyMesh() throws IOException {
		// newFile() makes an empty file; it and a missing path must both give zero triangles.
		assertEquals(0, new STL(dir.newFile().getPath()).tri.length);
		assertEquals(0, new STL(path("none.stl")).tri.length);
	}

	@Test
	public void savesBinaryWithRecalculatedNormals() throws IOException {
		// recalc is left unset, so this expects it on by default: normals of length 2 and 3 must
		// come back as units.
		new STL(bin(path("in.stl"), "", 2, OFF)).saveBin(path("out.stl"));
		assertEquals(84 + 50 * 2, new File(path("out.stl")).length());
		assertMesh(FACETS, new STL(path("out.stl")));
	}

	@Test
	public void savesASCIIWithStoredNormalsWhenRecalcIsFalse() throws IOException {
		STL s = new STL(ascii(path("in.stl"), OFF));
		s.recalc = false;
		s.saveASCII(path("out.stl"));
		assertMesh(OFF, new STL(path("out.stl")));
	}

	@Test
	public void mergesMeshesInOrderEachByItsOwnRecalc() throws IOException {
		STL a = new STL(bin(path("a.stl"), "", 2, OFF));
		STL b = new STL(bin(path("b.stl"), "", 2, OFF));
		b.recalc = false;
		// a recalculates its normals and b keeps its stored ones, with a's facets first.
		float[][] want = { FACETS[0], FACETS[1], OFF[0], OFF[1] };
		STL.saveBin(path("m.stl"), a, b);
		assertMesh(want, new STL(path("m.stl")));
		STL.saveASCII(path("m.txt"), a, b);
		assertMesh(want, new STL(path("m.txt")));
	}

	@Test
	public void mainConvertsTmpToBinary() throws IOException {
		// Surefire は target/ で走るので、この相対パスは target/ の下になる
		File d = new File("D:/Dropbox/processing/Other/teddyPrinter/data");
		// Files.write does not create parent directories, so the folder is made first.
		d.mkdirs();
		ascii(new File(d, "tmp.stl").getPath(), FACETS);
		STL.main(null);
		File out = new File(d, "aaa.stl");
		// main is expected to turn tmp.stl in this folder into a binary aaa.stl, so two facets
		// give 184 bytes.
		assertEquals(84 + 50 * 2, out.length());
		assertMesh(FACETS, new STL(out.getPath()));
	}
}
