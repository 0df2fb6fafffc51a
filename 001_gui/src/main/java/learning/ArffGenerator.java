package learning;

import graphStructure.ElementVertex;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

import parser.XMLParser;

import similarity.SimMeasure;

import utils.ExtensionFileFilter;
import utils.Parameters;

public class ArffGenerator {

	public static void main(String[] args) {
	}

	/** Creates for each couple of nodes an entry with similarity values and expert response to mapping or not. 
	 * @param measures The set of measures to use
	 * @param schemasFiles The set of schemas (of same domain).
	 * @param expertMapping The expert feedback mapping
	 * @param recall entries for positive examples should be replicate several times
	 * @throws SAXException 
	 * @throws NoSuchMethodException 
	 * @throws InvocationTargetException 
	 * @throws IllegalAccessException 
	 * @throws InstantiationException 
	 * @throws SecurityException 
	 * @throws IllegalArgumentException 
	 */
	public static void generate(List<SimMeasure> measures, List<String> schemasFiles,String expertMapping,int recall) throws IOException, IllegalArgumentException, SecurityException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException, SAXException{
		// Writes to the shared temporary ARFF file.
		generate(measures, schemasFiles, expertMapping, Parameters.arffTmpFile, recall);
	}
	
	public static void generate(List<SimMeasure> measures, List<String> schemasFiles,String expertMapping,String arffFile,int recall) throws IOException, IllegalArgumentException, SecurityException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException, SAXException{
		// nodes.get(k) holds the elements of schema k, in the order of schemasFiles.
		List<List<ElementVertex>> nodes = new ArrayList<List<ElementVertex>>();
		for (String schema:schemasFiles){
			XMLParser parser = new XMLParser(schema);
			parser.startParsingSchema();	/* Parse each schema and collect its elements */
			nodes.add(parser.getAllElements());
		}
		
		// Overwrites any existing file.
		BufferedWriter writer = new BufferedWriter(new FileWriter(arffFile));
		writer.write("%mapping for schemas ... \n");
		writer.write("@RELATION mapping\n");
		Expert expert = new Expert(expertMapping);
		// Attribute order must match the value order of each data row: measures in list order,
		// then the expert class last.
		for (SimMeasure measure : measures)
			writer.append("@ATTRIBUTE " + measure.getClass().getSimpleName() + "       " + measure.getPossibleValues() + "\n");
		writer.append("@ATTRIBUTE " + expert.getClass().getSimpleName() + "       " + expert.getPossibleValues() + "\n");		/* for expert */
		writer.append("\n@DATA\n");
		
		
		
		// Each unordered pair of distinct schemas is visited once, e.g. three schemas give (0,1),
		// (0,2), (1,2); elements are never paired within one schema.
		for (int i=0;i<nodes.size()-1;i++){	/* pour tous les schemas */
			for (int j=i+1;j<nodes.size();j++){					
				// v1 comes from the later schema and v2 from the earlier one; each row is a %
				// comment with both labels, then the measure values, then True or False.
				for (ElementVertex v1 : nodes.get(j))	/*  Compute matching value between each couple*/
					for (ElementVertex v2 : nodes.get(i)){
						StringBuffer st = new StringBuffer();
						System.out.println("% " + v1.label + " " + v2.label);
						st.append("% " + v1.label + " " + v2.label + "\n");
						for (SimMeasure measure : measures)
							st.append(measure.computeSim(v1, v2) + ",");
						String isValidMapping = expert.computeSim(v1, v2);
						st.append(isValidMapping + "\n");
						writer.append(st);
						// Positive rows are written recall times in total, e.g. recall 3 writes
						// three copies; recall of 1 or less writes one.
						if (isValidMapping.equals("True"))
							for (int r=1;r<recall;r++)	writer.append(st);
					}					
			}
		}			
		
		writer.close();
	}

	public static void generate(List<SimMeasure> measures, String domain, String arffFile, int recall) throws IOException, IllegalArgumentException, SecurityException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException, SAXException {
		// The expert mapping is <domain>.map, and the schemas are every xsd file in the domain
		// folder.
		String expertMapping = Parameters.expertRep + "/" + domain + ".map";
		File dir = new File(Parameters.schemaRep + "/" + domain);
		List<String> schemasFiles = new ArrayList<String>();
		for (File schema : dir.listFiles(new ExtensionFileFilter("xsd")))
			schemasFiles.add(schema.getPath());
		generate(measures, schemasFiles, expertMapping, arffFile, recall);
	}
	
	
	
}
