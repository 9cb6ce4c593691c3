/*
 * Builds label-printing jobs as JSON and posts them over HTTP to a printer URL kept in a local
 * config file. printSets sends one job per copy. print loads the URL on first use, resets the
 * shared functions object, and fills it in order: connect, clear buffer, the label commands from
 * makeLabels for each item, then disconnect. It then posts the job and prints the response.
 */
package com.solvetec.bixlp;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.JOptionPane;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BixLP {
	/**
	 * Ordered command list shared by print and makeLabels. Keys are func0, func1 and so on, taken
	 * from the current length, so each put appends the next step. print recreates it for each job,
	 * so makeLabels must only run inside print.
	 */
	static JSONObject functions;
	/**
	 * Stays empty until readConfig succeeds; after that, later print calls reuse it without
	 * reading the file again.
	 */
	static String urlString = "";
	
	public static void main(String[] args) {
		List<LabelData> labelDataList = new ArrayList<>();
		labelDataList.add(new LabelData("LOLANE SHAMPOO FOR NOURISHING & DIAMOND SHINE BOOSTER 200ML", 255.00, "992597", 3));
		int numberOfCoppies = 1;
		printSets(labelDataList, numberOfCoppies);
	}
	
	/**
	 * Sends a separate job for each copy, using the copy index 0..numberOfCoppies-1 as the job id;
	 * zero or a negative count sends nothing.
	 */
	public static void printSets(List<LabelData> labelDataList, int numberOfCoppies) {
		for (int i = 0; i < numberOfCoppies; i++) {
			print(i, labelDataList);
		}
	}
	
	
	public static void print(int id, List<LabelData> labelDataList) {
		if (urlString == null || urlString.equals("")) {
			readConfig();
		}

        try{
            functions = new JSONObject();
            URL url = new URL(urlString);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json");
            con.setDoOutput(true);
            
            JSONObject xConnect = new JSONObject();
            xConnect.put("Connect", "[]");
            
            JSONObject xClearBuffer = new JSONObject();
            xClearBuffer.put("ClearBuffer", "[]");
            
            JSONObject xDisconnect = new JSONObject();
            xDisconnect.put("Disconnect", "[]");
            
            // Connect and ClearBuffer must be added before the label commands, and Disconnect
            // after them, because each key's index comes from the order of insertion.
            functions.put("func" + functions.length(), xConnect);
            functions.put("func" + functions.length(), xClearBuffer);
            
            labelDataList.forEach(labelData -> makeLabels(labelData));
            
            functions.put("func" + functions.length(), xDisconnect);
            
            
            JSONObject job = new JSONObject();
            job.put("mode", 0);
            job.put("id", id);
            job.put("functions", functions);
            
            String jsonString = job.toString();

            System.out.println(jsonString);
            
            OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
            wr.write(jsonString);
            wr.flush();
            
            int status = con.getResponseCode();
            System.out.println(status);
            
            Reader streamReader = null;
            // Any status of 300 or above has its body on the error stream, and getInputStream
            // would throw for it. With no body the error stream is null, and an empty body is read.
            if (status > 299) {
                streamReader = new InputStreamReader(Objects.requireNonNullElse(con.getErrorStream(), InputStream.nullInputStream()));
            } else {
                streamReader = new InputStreamReader(con.getInputStream());
            }


            try (BufferedReader in = new BufferedReader(streamReader)) {
                StringBuffer content = new StringBuffer();
                String inputLine;
                
                while ((inputLine = in.readLine()) != null) {
                    content.append(inputLine);
                    content.append("\n");
                }
                System.out.println(content);
            }
            
            con.disconnect();
            
        } catch (IOException | JSONException e){
            e.printStackTrace();
        }
    }
	
	/**
	 * Appends the commands for one item: the same label drawn at three horizontal offsets, then a
	 * Prints command whose first argument is the set count.
	 */
	private static void makeLabels(LabelData lableData) {
		String name = lableData.getName();
		int quantity = lableData.getQuantity();
		
		// one label per horizontal offset across the row
		for (int h = 0; h < 600; h += 285) {
			int v = 0;

			int charsPerLine = 20;
			int maxLines = 3;
			// This is the ceiling of length over 20: a 45-character name gives 45 % 20 = 5, so 2 +
			// 1 = 3 lines. Text past the third line (60 characters) is not drawn.
			int nameLines = name.length() % charsPerLine == 0 ? name.length() / charsPerLine : name.length() / charsPerLine + 1;
			
			for (int i = 0; i < nameLines && i < maxLines; i++) {
				// Name lines are 25 apart starting at 5, so three lines land at 5, 30 and 55.
				v = 5 + 25 * i;
				
				JSONObject xPrintTrueFont = new JSONObject();
				int endIndex = (i + 1) * charsPerLine > name.length() ?  name.length() : (i + 1) * charsPerLine;
				xPrintTrueFont.put("PrintTrueFont", new Object[] {h + 5, v, "Arial", 14 , 0, false, false, false, name.substring(i * charsPerLine, endIndex), false});
				functions.put("func" + functions.length(), xPrintTrueFont);
			}
			
			JSONObject xPrintTrueFont = new JSONObject();
			// v += 25 puts the price one line below the last name line, at 80 after three lines;
			// with an empty name v is still 0 and the price lands at 25.
			xPrintTrueFont.put("PrintTrueFont", new Object[] {h + 5, v += 25, "Arial", 14 , 0, false, false, false, "RS: " + String.format("%.2f", lableData.getPrice()), false});
			functions.put("func" + functions.length(), xPrintTrueFont);
			
			JSONObject xPrint1DBarcode = new JSONObject();
			xPrint1DBarcode.put("Print1DBarcode", new Object[] {h + 5, v + 25, 1, 2, 2, 30, 0, 1, lableData.getBarcode()});
			functions.put("func" + functions.length(), xPrint1DBarcode);
		}
		
		// This is the ceiling of quantity over 3, since each set holds three labels: a quantity of
		// 7 gives 2 + 1 = 3 sets, which prints 9 labels.
		int setCount = quantity % 3 == 0 ? quantity / 3 : quantity / 3 + 1;
		
		JSONObject xPrints = new JSONObject();
		xPrints.put("Prints", new int[] {setCount,1});
		functions.put("func" + functions.length(), xPrints);
	}
	

	/**
	 * Prompts for the printer URL, saves it as a url key in printerConfig.json in the working
	 * directory, then reads the file back to set urlString.
	 */
	private static void writeConfig() {
		String inputValue = JOptionPane.showInputDialog("URL of the printer");
		
		JSONObject config = new JSONObject();
		config.put("url", inputValue);
		
		try (FileWriter file = new FileWriter("printerConfig.json")) {
            file.write(config.toString());
            file.flush();
            readConfig();
        } catch (IOException e) {
            e.printStackTrace();
        }
	}

	/**
	 * A missing file, or one without a string url, triggers writeConfig, which prompts and reads
	 * again; this repeats until a usable url is saved. Other I/O errors leave urlString unchanged.
	 */
	private static void readConfig() {
		try (FileReader reader = new FileReader("printerConfig.json")) {
			JSONTokener tokener = new JSONTokener(reader);
			JSONObject object = new JSONObject(tokener);
			urlString = object.getString("url");
			
			System.out.println(urlString);
		} catch (FileNotFoundException e) {
			writeConfig();
		}
		catch (JSONException e) {
			writeConfig();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
