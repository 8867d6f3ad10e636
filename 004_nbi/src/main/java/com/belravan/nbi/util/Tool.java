/*
 * Command-line helper that prints the encrypted form of one password, taken from the first
 * argument or else read from standard input.
 */
package com.belravan.nbi.util;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.util.Scanner;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public class Tool {

	public static void main(String[] args) {
		String pass = "";
		
		if(args!=null && args.length!=0 && args[0].length()!=0){
			pass = args[0];
		}
		else{
			System.out.println("Please input your password to be encrypted:");
			Scanner sc = new Scanner(System.in);
			// Scanner.next reads one whitespace-delimited token, so a password containing spaces
			// is cut at the first space.
			pass = sc.next();
		}
		
		try {
			// encrypt is static; it tags its output with the index of the default kp.json key.
			System.out.println("Encrypt password : " + Cryptography.getInstance().encrypt(pass));
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
