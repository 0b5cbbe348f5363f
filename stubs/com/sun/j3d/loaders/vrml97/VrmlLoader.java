/*
 * Stand-in for com.sun.j3d.loaders.vrml97.VrmlLoader, the VRML97 loader of Java 3D, which no
 * package registry serves (Debian's j3dutils lacks it): hands the file on to
 * cv97.j3d.loader.VRML97Loader.
 */
package com.sun.j3d.loaders.vrml97;

import java.io.FileNotFoundException;
import java.net.URL;

import com.sun.j3d.loaders.Scene;

import cv97.j3d.loader.VRML97Loader;

/**
 * Loads the plain geometry of a VRML97 file as a scene.
 */
public class VrmlLoader {

	/** @return the scene read from the file at url */
	public Scene load(URL url) throws FileNotFoundException {
		return new VRML97Loader().load(url);
	}
}
