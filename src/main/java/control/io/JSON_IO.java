package control.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;

import model.OSMContainer;

/**
 * Reading JSON is not implemented; always returns null.
 */
public class JSON_IO {
	public static OSMContainer read(File jsonFile) throws FileNotFoundException{
		BufferedReader br=new BufferedReader(new FileReader(jsonFile));
		
		
		return null;
	}
}
