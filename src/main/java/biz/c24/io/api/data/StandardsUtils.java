/*
 * Loads a tab-separated routing directory file, whose path comes from a system property, into a
 * static map from BIC key to that key's rows, and answers lookups from the map. The map is filled
 * by the constructor behind getInstance, or by returnRoutingChannel when the map is still empty.
 * Errors opening or reading the file are printed, and the map keeps whatever rows were read before
 * the error.
 */
package biz.c24.io.api.data;

import biz.c24.io.api.Utils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Lookups against the SEPA routing directory, keyed by BIC.
 */
public class StandardsUtils  {
		private static StandardsUtils INSTANCE;
	
			private StandardsUtils() {
				initBic();
				}

			/**
			 * Static and shared by all callers; each value is a List of String[] rows for one key,
			 * kept in file order.
			 */
			private static Map bicLookup = new HashMap();
			
			private static void initBic(){			
				String sepaRoutingDirectory = Utils.stringSystemProperty("biz.c24.io.api.data.SEPARoutingDirectoryFileName", null);
				Utils.stringSystemProperty("biz.c24.io.api.data.BICPlusIBANDirectoryFileName", null);
				try {
					BufferedReader bufferReader = new BufferedReader(new FileReader(sepaRoutingDirectory));
					String row;
					String bic = "";
					String[] data;
					String[] restOfRow = null;
					while (bufferReader.ready()) {
						row = bufferReader.readLine();
						// Rows starting with TAG are skipped, so they never become keys.
						if (row.startsWith("TAG")) {
							continue;
						}
						data  = row.split("\t");
						// The key joins the fourth and fifth columns: columns AAAA and BBBB give
						// the key AAAABBBB.
						bic = data[3] + data[4];
						restOfRow = data;
						if (bicLookup.containsKey(bic)) {
							((List)bicLookup.get(bic)).add(restOfRow);	
						}
						else {
							List duplicates = new LinkedList();
							duplicates.add(restOfRow);
							bicLookup.put(bic, duplicates);
						} 
					}
					bufferReader.close();
					}	
					catch (FileNotFoundException e) {
							e.printStackTrace();
						} 
					catch (IOException e) {
							e.printStackTrace();
						}
			}

			
				
			public static StandardsUtils getInstance() {
				if (INSTANCE == null) {
					INSTANCE = new StandardsUtils();
				}
				return INSTANCE;
			}

			
		public static String returnRoutingChannel(String bic){
				String routingChannel = "";
				String adherentFlag = "";
				String operationallyReady = "";
			
				if (bicLookup.isEmpty()){
					initBic();
				}
				
				Iterator iter = bicLookup.keySet().iterator();
				while (iter.hasNext()) {
					Object enteredBic = iter.next();
					if (!enteredBic.equals(bic)) {
						continue;
					}
					List restOfRow = (List) bicLookup.get(enteredBic);

						// When a key has several rows, each row is read in turn, so the last row's
						// flag, date and channel columns win.
						ListIterator valueIter = restOfRow.listIterator();
							while(valueIter.hasNext()){
								String[] value = (String[]) valueIter.next();
								for (int i = 0; i<value.length;i++){
									adherentFlag = value[10];
								}
								operationallyReady = value[11];
								routingChannel = value[12];
							}
						// Only a flag of P, in any case, keeps a channel; any other flag clears
						// it. For P, a yyyyMMdd ready date that is still later than now also
						// clears it.
						if (adherentFlag.toString().equalsIgnoreCase("P")) {
							//check is operational on date
							SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
							Date opReady = null;
							try {
								opReady = format.parse(operationallyReady);
							} catch (ParseException e) {
								e.printStackTrace();
							}
							Date today = Calendar.getInstance().getTime();
							if (opReady.after(today)) {
								routingChannel = "";
							}
							else {
								continue;
							}
						}
					else {
						// This BIC is not SEPA adherent, so it has no routing channel
						routingChannel = "";
					}
			}
				// Empty when no key equals bic.
				return routingChannel;
			}
					
		/**
		 * Exact key match on the joined fourth and fifth columns. An instance exists only after
		 * the private constructor has run initBic, so loading has already been attempted.
		 */
		public boolean doesBicExist(String bic) {
			return bicLookup.containsKey(bic);

		}

		public String getIBAN(String bic) {
			return "";
				
				
			}

		public String getBIC(String iban) {
			return "";
				
			}
}
