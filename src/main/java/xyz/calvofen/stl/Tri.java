/*
 * Holds one facet as three corner vectors and a normal that calcNor derives from their winding.
 */
package xyz.calvofen.stl;

import processing.core.PVector;

/**
 * 三角形クラス
 */

public class Tri {
	/**
	 * 頂点3つです
	 */
	public PVector a, b, c;
	public PVector nor;

	public Tri(PVector a, PVector b, PVector c) {
		this.a = a;
		this.b = b;
		this.c = c;
	}
	/**
	 * 法線を実際の頂点から計算します。前回の法線と逆向きになった場合は a と c を入れ替え、前回の法線を使います。
	 */ 
	public void calcNor() {
		PVector oldNor=nor;
		// E.g. a = (0,0,0), b = (1,0,0), c = (0,1,0) gives (0,0,1).
		nor = PVector.sub(b, a).cross(PVector.sub(c, a));
		nor.normalize();
		if (oldNor == null) {
			return;
		}
		if (nor.dot(oldNor) < 0) {
			PVector t = a;
			a = c;
			c = t;
			nor = oldNor;
		}
	}
	
	public boolean contains(PVector p){
		if(a.equals(p)){
			return true;
		}
		if(b.equals(p)){
			return true;
		}
		if(c.equals(p)){
			return true;
		}
		return false;
	}

}
