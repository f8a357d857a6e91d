/*
 * Loads a triangle mesh from an STL file and writes meshes back as binary or ASCII STL. The path
 * constructor tries readBin and calls readASCII only when readBin returns false. Both readers fill
 * vertex with three PVectors per facet and build each Tri from those same objects, keeping the
 * file's normals. Every save method walks tri and, when recalc is set, calls calcNor first, which
 * may replace a normal and swap a triangle's first and last corner.
 */
package xyz.calvofen.stl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import processing.core.PVector;

import readTextLine.LineProcess;
import readTextLine.Text;

/**
 * STL処理 バイナリでもアスキーでも読み込みに成功する
 */

public class STL {
	public String path;
	/**
	 * Three entries per facet, in facet order; tri[i] shares the objects at vertex[i*3] to
	 * vertex[i*3+2], so moving one of these vectors moves that corner.
	 */
	public PVector vertex[];
	public Tri tri[];

	/**
	 * Leaves vertex and tri null, so they must be assigned before any save method runs.
	 */
	public STL() {

	}

	public STL(String path) {
		if (readBin(path) == false) {
			readASCII(path);
		}

	}

	/**
	 * Round trip: read one file, write it as binary; with recalc at its default of true, normals
	 * are recomputed on the way out.
	 */
	public static void main(String args[]) {
		new STL("D:/Dropbox/processing/Other/teddyPrinter/data/tmp.stl")
				.saveBin("D:/Dropbox/processing/Other/teddyPrinter/data/aaa.stl");
	}

	/**
	 * 複数のSTLをまとめてバイナリ形式で書き込む. recalc が true のSTLは法線を再計算してから書き込む.
	 */
	public static void saveBin(String path, STL... stl) {
		// Facet total across all meshes, written once in the header, so it has to match the number
		// of facets emitted below.
		int count = 0;
		for (STL s : stl) {
			count += s.tri.length;
		}
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(
				path))) {
			// Zeroed 80-byte header, then the count as four little-endian bytes; e.g. 258 is
			// written as 0x02, 0x01, 0x00, 0x00, with the top bit always cleared by the 0x7f mask.
			out.write(new byte[80], 0, 80);
			out.write(count & 0xff);
			out.write(count >> 8 & 0xff);
			out.write(count >> 16 & 0xff);
			out.write(count >> 24 & 0x7f);
			for (STL s : stl) {
				for (Tri t : s.tri) {
					if (s.recalc) {
						t.calcNor();
					}
					writeVector(out, t.nor);
					writeVector(out, t.a);
					writeVector(out, t.b);
					writeVector(out, t.c);
					// Zeroed attribute field, so each facet is 12 * 4 + 2 = 50 bytes.
					out.write(new byte[2], 0, 2);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Text form of the static saveBin: one facet block per triangle of every mesh, in argument
	 * order, inside a single solid/endsolid pair.
	 */
	public static void saveASCII(String path, STL... stl) {
		try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
				new FileOutputStream(path)))) {
			out.write("solid ascii\n");
			for (STL s : stl) {
				for (Tri t : s.tri) {
					if (s.recalc) {
						t.calcNor();
					}
					StringBuilder nor = new StringBuilder("  facet normal ");
					nor.append(t.nor.x).append(" ").append(t.nor.y)
							.append(" ").append(t.nor.z).append("\n");
					out.write(nor.toString());
					out.write("    outer loop\n");
					StringBuilder v = new StringBuilder("      vertex ");
					v.append(t.a.x).append(" ").append(t.a.y).append(" ")
							.append(t.a.z).append("\n");
					out.write(v.toString());
					v = new StringBuilder("      vertex ");
					v.append(t.b.x).append(" ").append(t.b.y).append(" ")
							.append(t.b.z).append("\n");
					out.write(v.toString());
					v = new StringBuilder("      vertex ");
					v.append(t.c.x).append(" ").append(t.c.y).append(" ")
							.append(t.c.z).append("\n");
					out.write(v.toString());
					out.write("    endloop\n");
					out.write("  endfacet\n");
				}
			}
			out.write("endsolid\n");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false to ask for the ASCII path, when the header looks textual or reading throws.
	 */
	boolean readBin(String path) {
		long count = 0;
		try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
			byte b[] = new byte[84];
			// An empty file keeps count at 0, so both arrays come out empty and the method returns
			// true.
			if (in.read(b) != -1) {
				String str = new String(b, 0, 80);
				// Built in a long so bytes 80 to 83 act as an unsigned little-endian value; e.g.
				// 0x02, 0x01, 0x00, 0x00 give 258.
				count = (b[83] & 0xff);
				count = (count << 8) + (b[82] & 0xff);
				count = (count << 8) + (b[81] & 0xff);
				count = (count << 8) + (b[80] & 0xff);
				// A header containing "solid" is taken as ASCII and handed back to the
				// constructor, unless the file is exactly as long as a binary file of count facets:
				// many binary files begin their header with "solid" too.
				if (str.indexOf("solid") != -1 && new File(path).length() != 84 + 50 * count) {
					return false;
				}
			}
			// Caps the header count by what the file can hold; e.g. a 584-byte file allows (584 -
			// 84) / 50 = 10 facets.
			long maxTri = Math.max(0, (new File(path).length() - 84) / 50);
			// Keeps count * 3 within int range when the vertex array is sized.
			maxTri = Math.min(maxTri, Integer.MAX_VALUE / 3);
			if (count > maxTri) {
				count = maxTri;
			}
			b = new byte[50];
			vertex = new PVector[(int) count * 3];
			tri = new Tri[(int) count];
			for (int i = 0; i < count; i++) {
				// Twelve floats need 48 bytes; the two attribute bytes are read but not used.
				if (in.read(b) >= 48) {
					float f[] = getFloats(b, 12);
					PVector nor = new PVector(f[0], f[1], f[2]);
					vertex[i * 3] = new PVector(f[3], f[4], f[5]);
					vertex[i * 3 + 1] = new PVector(f[6], f[7], f[8]);
					vertex[i * 3 + 2] = new PVector(f[9], f[10], f[11]);
					tri[i] = new Tri(vertex[i * 3], vertex[i * 3 + 1],
							vertex[i * 3 + 2]);
					tri[i].nor = nor;
				} else {
					break;
				}
			}
		} catch (Exception e) {
			// A failed binary read falls through to the ASCII path.
			return false;
		}
		return true;
	}

	void readASCII(String path) {
		ToVertexASCII toVertex = new ToVertexASCII();
		new Text(path, toVertex).getStrings();
		vertex = toVertex.get();
		PVector[] nors = toVertex.getNor();
		// Every three collected vertices form one facet, and the k-th normal line goes with facet
		// k.
		tri = new Tri[vertex.length / 3];
		for (int i = 0; i < vertex.length; i += 3) {
			tri[i / 3] = new Tri(vertex[i], vertex[i + 1], vertex[i + 2]);
			tri[i / 3].nor = nors[i / 3];
		}

	}

	class ToVertexASCII implements LineProcess {
		ArrayList<PVector> vs = new ArrayList<PVector>();
		ArrayList<PVector> nors = new ArrayList<PVector>();

		@Override
		public void process(String line, int index) {
			int tmp;
			// Lines with neither word, such as outer loop or endfacet, are ignored.
			if ((tmp = line.indexOf("vertex")) != -1) {
				addVertex(line, tmp);
				return;
			}

			if ((tmp = line.indexOf("normal")) != -1) {
				addNormal(line, tmp);
				return;
			}

		}

		/**
		 * Takes the last three space-separated tokens as x, y, z, skipping indentation and the
		 * keyword; a non-numeric token makes Float.parseFloat throw.
		 */
		public void addVertex(String line, int tmp) {
			String s[] = line.split(" ");
			PVector v = new PVector(Float.parseFloat(s[s.length - 3]),
					Float.parseFloat(s[s.length - 2]),
					Float.parseFloat(s[s.length - 1]));
			vs.add(v);
		}

		public void addNormal(String line, int tmp) {
			String s[] = line.split(" ");
			PVector v = new PVector(Float.parseFloat(s[s.length - 3]),
					Float.parseFloat(s[s.length - 2]),
					Float.parseFloat(s[s.length - 1]));
			nors.add(v);
		}

		PVector[] get() {
			return vs.toArray(new PVector[0]);
		}

		PVector[] getNor() {
			return nors.toArray(new PVector[0]);
		}
	}

	/**
	 * ByteBuffer writes big-endian, so the bytes go out reversed to give binary STL's
	 * little-endian order.
	 */
	static void writeVector(OutputStream out, PVector p) throws IOException {
		for (float f : new float[] { p.x, p.y, p.z }) {
			byte[] b = ByteBuffer.allocate(4).putFloat(f).array();
			out.write(b[3]);
			out.write(b[2]);
			out.write(b[1]);
			out.write(b[0]);
		}
	}

	public void saveASCII(String path) {
		try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
				new FileOutputStream(path)))) {
			out.write("solid ascii\n");
			for (Tri t : tri) {
				if (recalc) {
					t.calcNor();
				}
				StringBuilder nor = new StringBuilder("  facet normal ");
				nor.append(t.nor.x).append(" ").append(t.nor.y).append(" ")
						.append(t.nor.z).append("\n");
				out.write(nor.toString());
				out.write("    outer loop\n");
				StringBuilder v = new StringBuilder("      vertex ");
				v.append(t.a.x).append(" ").append(t.a.y).append(" ")
						.append(t.a.z).append("\n");
				out.write(v.toString());
				v = new StringBuilder("      vertex ");
				v.append(t.b.x).append(" ").append(t.b.y).append(" ")
						.append(t.b.z).append("\n");
				out.write(v.toString());
				v = new StringBuilder("      vertex ");
				v.append(t.c.x).append(" ").append(t.c.y).append(" ")
						.append(t.c.z).append("\n");
				out.write(v.toString());
				out.write("    endloop\n");
				out.write("  endfacet\n");
			}
			out.write("endsolid\n");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same layout as the static saveBin, with tri.length as the count.
	 */
	public void saveBin(String path) {
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(
				path))) {
			out.write(new byte[80], 0, 80);
			out.write(tri.length & 0xff);
			out.write(tri.length >> 8 & 0xff);
			out.write(tri.length >> 16 & 0xff);
			out.write(tri.length >> 24 & 0x7f);
			for (Tri t : tri) {
				if (recalc) {
					t.calcNor();
				}
				writeVector(out, t.nor);
				writeVector(out, t.a);
				writeVector(out, t.b);
				writeVector(out, t.c);
				out.write(new byte[2], 0, 2);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// リトルエンディアンの4バイトずつを float に変換する
	static float[] getFloats(byte[] b, int n) {
		// Group i is b[4i] to b[4i+3], copied reversed for big-endian ByteBuffer; e.g. i = 1
		// copies b[7], b[6], b[5], b[4].
		float[] f = new float[n];
		for (int i = 0; i < n; i++) {
			byte[] array = new byte[4];
			for (int j = 0; j < 4; j++) {
				array[j] = b[i * 4 - j + 3];
			}
			f[i] = ByteBuffer.wrap(array).getFloat();
		}
		return f;
	}

	/**
	 * Set to false to write stored normals and corner order unchanged.
	 */
	public boolean recalc = true;

}
