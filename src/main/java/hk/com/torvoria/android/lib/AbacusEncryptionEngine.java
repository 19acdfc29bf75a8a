package hk.com.torvoria.android.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class AbacusEncryptionEngine {
	
	// Encryption Scheme 1: shifted substitution alphabet
	private static final String          decryptMap = "aZbYcXdWeVfUgT98765hSiRjQkPlOmNnMoLpKqJrIsHtG43210uFvEwDxCyBzA";
	/**
	 * Both this and decryptMap hold 62 characters, so an index reduced modulo 62 is valid in
	 * either.
	 */
	private static final String          encryptMap = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvwxyz";
	/**
	 * Filled lazily on the first scheme 2 call, with one alphabet per machine code part; an entry
	 * stays null when its part is empty or absent.
	 */
	private static String[]              scheme2DecryptMap = null;  
	/**
	 * Caches scheme 3 alphabets by key, so each key's permutation is built only once.
	 */
	private static final HashMap<Integer,String> scheme3DecryptMap = new HashMap<Integer, String>();
	
	public static final int SCHEME_3_FIXED_KEY_OFFSET=99999;
	
	
	// for Abacus Internal Use
	private static final String          encryptAbacusMap = "ABCDEdefghLMNOPQZ012FGyzVWXY56HIJKabc34RSTUrstuvwx789ijklmnopq";
	
	/**
	 * Paired with encryptAbacusMap by position: index i in one stands for index i in the other.
	 */
	private static final String          decryptAbacusMap= "YcXdWeVfUgT9OmNvEwDxPaZ765hSiRbl8jQk210uFCyBzAsHtG43nMoLpKqJrI";
	
	
	public static byte[] encryptAbacusBinaryMessage(byte[] dataToEncrypt) {
		return AbacusCryptoEngine.encryptAbacusBinaryMessage(dataToEncrypt);
	}

	
	public static byte[] decryptAbacusBinaryMessage(byte[] encryptedMsg) {
		return AbacusCryptoEngine.decryptAbacusBinaryMessage(encryptedMsg);
	}


	
	/**
	 * Finds each character in encryptAbacusMap and emits the character at the same index of
	 * decryptAbacusMap; indexOf returns the first match.
	 */
	public static String encyptAbacusMessage(String inputMessage){
		  char[] srcArray= inputMessage.toCharArray();
		  char[] encryArray = new char[srcArray.length];
		  for (int i = 0; i<srcArray.length; i++){
			  char srcChar= srcArray[i];
			  char encryptChar= srcChar;
			  int pos = encryptAbacusMap.indexOf(srcChar);
			  if(pos>=0){
				  encryptChar= decryptAbacusMap.charAt(pos);
			  }
			  encryArray[i]=encryptChar;
		  }
		  	return String.valueOf(encryArray);
		}

	/**
	 * Inverts encyptAbacusMessage by searching decryptAbacusMap and emitting the encryptAbacusMap
	 * character at that index.
	 */
	public static String decryptAbacusMessage(String inputMessage){
		  char[] srcArray= inputMessage.toCharArray();
		  char[] encryArray = new char[srcArray.length];
		  for (int i = 0; i<srcArray.length; i++){
			  char srcChar= srcArray[i];
			  char encryptChar= srcChar;
			  int pos = decryptAbacusMap.indexOf(srcChar);
			  if(pos>=0){
				  encryptChar= encryptAbacusMap.charAt(pos);
			  }
			  encryArray[i]=encryptChar;
		  }
		  	return String.valueOf(encryArray);
		}
	
		
	

	public static String encyptAbacusMessageScheme2(String inputMessage){
		return AbacusCryptoEngine.encyptAbacusMessageScheme2(inputMessage);
		
	}

	public static String decryptAbacusMessageScheme2(String inputMessage){
		return AbacusCryptoEngine.decryptAbacusMessageScheme2(inputMessage);
		
	}
	
	
	
	/**
	 * Schemes 1 to 4 match exactly, and any other number, including 0 and negatives, goes to
	 * scheme 5. Scheme 1 ignores code, schemes 2 and 4 use it as an index into the machine code
	 * parts, and scheme 3 uses it as the key itself.
	 */
	public static String encryptUniqueMessage(String inputMessage, int schemeNo, int code){
		if(schemeNo== 1){				// For Scheme1
			return encryptUniqueMessageScheme1(inputMessage);
		}else if(schemeNo== 2){		// For Scheme2
			return encryptUniqueMessageScheme2(inputMessage, code);
		}else if(schemeNo== 3){		// For Scheme3
			return encryptUniqueMessageScheme3(inputMessage, code);
		}else if(schemeNo== 4){		// For Scheme4
			// The machine code is split on '|' and code picks the part whose character sum becomes
			// the key, so code must be a valid index or the array access throws.
			String[] machineCodes = ApplicationSetting.getInstance().getMachineCode().split("\\|");
			int key = getMachineUniqueID(machineCodes[code]);
			return AbacusCryptoEngine.encryptUniqueMessageScheme4(inputMessage, key);
		}else{
			return AbacusCryptoEngine.encryptUniqueMessageScheme5(inputMessage, code);
		}
	}
	/**
	 * Decrypting needs the same schemeNo and code as encrypting, because each scheme's key is
	 * derived from them.
	 */
	public static String decryptUniqueMessage(String inputMessage, int schemeNo, int code){
		if(schemeNo== 1){				// For Scheme1
			return decryptUniqueMessageScheme1(inputMessage);
		}else if(schemeNo== 2){		// For Scheme2
			return decryptUniqueMessageScheme2(inputMessage, code);
		}else if(schemeNo== 3){		// For Scheme3
			return decryptUniqueMessageScheme3(inputMessage, code);
		}else if(schemeNo== 4){		// For Scheme4
			String[] machineCodes = ApplicationSetting.getInstance().getMachineCode().split("\\|");
			int key = getMachineUniqueID(machineCodes[code]);
			return AbacusCryptoEngine.decryptUniqueMessageScheme4(inputMessage, key);
		}else{
			return AbacusCryptoEngine.decryptUniqueMessageScheme5(inputMessage, code);
		}
	}
	
	
	/**
	 * Adds the UTF-16 values of the characters. For example, "AB" gives 65 + 66 = 131 and an empty
	 * string gives 0. Strings with equal sums give the same key.
	 */
	public static int getMachineUniqueID(String key){
		int uniqueID=0;
		for (char keyChar : key.toCharArray()) {
		    uniqueID += keyChar;
		}
		return uniqueID;
	}
	

	private static String encryptUniqueMessageScheme1(String inputMessage){
		
		  // Sums the whole machine code, '|' separators included, unlike schemes 2 and 4, which
		  // use one part.
		  int uniqueID= getMachineUniqueID(ApplicationSetting.getInstance().getMachineCode());
		  
		  char[] srcArray= inputMessage.toCharArray();
		  char[] encryArray = new char[srcArray.length];
		  for (int i = 0; i<srcArray.length; i++){
			  char srcChar= srcArray[i];
			  char encryptChar= srcChar;
			  int pos = encryptMap.indexOf(srcChar);
			  if(pos>=0){
				  // Shifts forward by uniqueID around the 62-character ring. For example, with
				  // uniqueID 70, 'F' at position 5 maps to decryptMap index 75 % 62 = 13.
				  int index = (pos+uniqueID)%decryptMap.length();
				  encryptChar=decryptMap.charAt(index);
			  }
			  encryArray[i]=encryptChar;
		  }
		  	return String.valueOf(encryArray);
		}
	private static String decryptUniqueMessageScheme1(String inputMessage){
		
		  int uniqueID= getMachineUniqueID(ApplicationSetting.getInstance().getMachineCode());
		  
		  
		  char[] srcArray= inputMessage.toCharArray();
		  char[] decryArray = new char[srcArray.length];
		  for (int i = 0; i<srcArray.length; i++){
			  char srcChar= srcArray[i];
			  char decryptChar= srcChar;
			  int pos = decryptMap.indexOf(srcChar);
			  if(pos>=0){
				  // Computes (pos - uniqueID) mod 62 without a negative result, since Java's %
				  // keeps the dividend's sign. For pos 13 and uniqueID 70, (70 - 13) % 62 = 57 and
				  // 62 - 57 = 5, recovering 'F'. For uniqueID 3 and pos 10, -7 becomes 55 and 62 -
				  // 55 = 7.
				  int index = encryptMap.length()-(((uniqueID-pos)%encryptMap.length()+encryptMap.length())%encryptMap.length());
				  // When pos and uniqueID are equal modulo 62 the expression yields 62, which
				  // wraps to 0.
				  if(index==encryptMap.length()){
					  index=0;
				  }
				  decryptChar= encryptMap.charAt(index);
			  }
			  decryArray[i]=decryptChar;
		  }
		  	return String.valueOf(decryArray);
		}
	
	
	private static String encryptUniqueMessageScheme2(String inputMessage, int code){
		// Built once, from the machine code read at that moment, and reused by every later scheme
		// 2 call.
		if(scheme2DecryptMap==null){
			generateScheme2DecryptMap();
		}
		// code must be 0 or 1, the only slots of the array.
		String codeDecryptMap = scheme2DecryptMap[code];
		  char[] srcArray= inputMessage.toCharArray();
		  char[] encryArray = new char[srcArray.length];
		  for (int i = 0; i<srcArray.length; i++){
			  char srcChar= srcArray[i];
			  char encryptChar= srcChar;
			  int pos = encryptMap.indexOf(srcChar);
			  if(pos>=0){
				  encryptChar=codeDecryptMap.charAt(pos);
			  }
			  encryArray[i]=encryptChar;
		  }
		  return String.valueOf(encryArray);
		}

	private static String decryptUniqueMessageScheme2(String inputMessage, int code){
		if(scheme2DecryptMap==null){
			generateScheme2DecryptMap();
		}
		String codeDecryptMap= scheme2DecryptMap[code];
		  char[] srcArray= inputMessage.toCharArray();
		  char[] decryArray = new char[srcArray.length];
		  for (int i = 0; i<srcArray.length; i++){
			  char srcChar= srcArray[i];
			  char decryptChar= srcChar;
			  int pos = codeDecryptMap.indexOf(srcChar);
			  if(pos>=0){
				  decryptChar= encryptMap.charAt(pos);
			  }
			  decryArray[i]=decryptChar;
		  }
		  	return String.valueOf(decryArray);
		}

	// Builds one substitution alphabet per machine code part: each character of
	// encryptMap goes into the free slot picked by key modulo the remaining slots.
	private static void generateScheme2DecryptMap(){
		
		// Only the first two '|'-separated parts are used.
		scheme2DecryptMap = new String[2];
		String[] machineCodes = ApplicationSetting.getInstance().getMachineCode().split("\\|");
		
		if(!machineCodes[0].equals("")){
			int key = getMachineUniqueID(machineCodes[0]);
			char[] charArr = new char[encryptMap.length()];
			
			List<Integer> remainEmptySlot = new ArrayList<Integer>();
			for (int i=0; i<encryptMap.length(); i++){

				remainEmptySlot.add(i);
			}
			
			for (int i=0; i<encryptMap.length(); i++){
				char encryChar = encryptMap.charAt(i);
				
			    // Takes the free slot at list position key modulo the slots left. For example, key
			    // 100 puts 'A' in slot 100 % 62 = 38, then 'B' at list position 100 % 61 = 39,
			    // which is now slot 40 because slot 38 is gone. Each slot is filled once, so the
			    // result is a permutation of encryptMap and decryption can invert it.
			    int reminder = key%remainEmptySlot.size();
				// reminder is a primitive int, so this calls remove by index and returns the slot
				// number.
				Integer emptyPlaceIndex= remainEmptySlot.remove(reminder);
				charArr[emptyPlaceIndex]=encryChar;
				
				
			}
			scheme2DecryptMap[0]=String.valueOf(charArr);
		}
		
		// split drops trailing empty strings, so a machine code with no second part yields a
		// one-element array, and the length check avoids reading past it.
		if(machineCodes.length>1 && !machineCodes[1].equals("")){
			int key = getMachineUniqueID(machineCodes[1]);
			char[] charArr = new char[encryptMap.length()];
			List<Integer> remainEmptySlot = new ArrayList<Integer>();
			for (int i=0; i<encryptMap.length(); i++){
				remainEmptySlot.add(i);
				
			}
			for (int i=0; i<encryptMap.length(); i++){
				
				char encryChar = encryptMap.charAt(i);
				
			    int reminder = key%remainEmptySlot.size();
				Integer emptyPlaceIndex= remainEmptySlot.remove(reminder);
				charArr[emptyPlaceIndex]=encryChar;
			}
			scheme2DecryptMap[1]=String.valueOf(charArr);
		}
		
		
	}
	/**
	 * key is the caller's code used directly, not a sum of machine code characters.
	 */
	private static String encryptUniqueMessageScheme3(String inputMessage, int key){
		
		
		String codeDecryptMap = generateScheme3DecryptMap(key);
		  char[] srcArray= inputMessage.toCharArray();
		  char[] encryArray = new char[srcArray.length];
		  for (int i = 0; i<srcArray.length; i++){
			  char srcChar= srcArray[i];
			  char encryptChar= srcChar;
			  int pos = encryptMap.indexOf(srcChar);
			  if(pos>=0){
				  encryptChar=codeDecryptMap.charAt(pos);
			  }
			  encryArray[i]=encryptChar;
		  }
		  
		  return String.valueOf(encryArray);
		}

	
	/**
	 * Inverts scheme 3 by finding each character in the key's permutation and emitting encryptMap
	 * at that index.
	 */
	private static String decryptUniqueMessageScheme3(String inputMessage, int key){
		
		String codeDecryptMap = generateScheme3DecryptMap(key);
		
		  char[] srcArray= inputMessage.toCharArray();
		  char[] decryArray = new char[srcArray.length];
		  for (int i = 0; i<srcArray.length; i++){
			  char srcChar= srcArray[i];
			  char decryptChar= srcChar;
			  int pos = codeDecryptMap.indexOf(srcChar);
			  if(pos>=0){
				  decryptChar= encryptMap.charAt(pos);
			  }
			  decryArray[i]=decryptChar;
		  }
		  	return String.valueOf(decryArray);
		}

	// Builds (and caches per key) the substitution alphabet for scheme 3.
	private static String generateScheme3DecryptMap(int key){
		
		
		// Uses the same slot-filling permutation as scheme 2, but with the caller's key.
		if(!scheme3DecryptMap.containsKey(key)){
			
			char[] charArr = new char[encryptMap.length()];
			
			List<Integer> remainEmptySlot = new ArrayList<Integer>();
			for (int i=0; i<encryptMap.length(); i++){

				remainEmptySlot.add(i);
			}
			
			for (int i=0; i<encryptMap.length(); i++){
				char encryChar = encryptMap.charAt(i);
				
			    int reminder = key%remainEmptySlot.size();
				Integer emptyPlaceIndex= remainEmptySlot.remove(reminder);
				charArr[emptyPlaceIndex]=encryChar;
				
				
			}
			String descriptyMap=String.valueOf(charArr);
			scheme3DecryptMap.put(key, descriptyMap);
		}
		
		return scheme3DecryptMap.get(key);
		
		
	}
	


}
