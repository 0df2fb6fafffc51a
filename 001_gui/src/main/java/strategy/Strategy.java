/*
 * Keeps a named set of decision trees and stores it as XML in the strategies folder under the name
 * plus ".str". add puts a tree into a Pareto set ranked by performance and quality, and into a
 * second set ordered by the measures each tree uses, but only when the Pareto set accepts it.
 * Lookups for the best tree, the tree using given measures and the initialisation values read
 * these two sets. save and fromName write and read the whole object through one shared XStream
 * instance, configured once in the static block.
 */
package strategy;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import decisionTree.DecisionTree;
import decisionTree.DecisionTreeChoice;
import decisionTree.MeasureUsedTreeComparator;
import decisionTree.PerformanceTreeComparator;
import decisionTree.QualityTreeComparator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import learning.Expert;

import pareto.ParetoOptimalSet;

import similarity.SimMeasure;

import utils.ExtensionFileFilter;
import utils.Parameters;

public class Strategy {
  private String absolutePath;
  private ParetoOptimalSet<DecisionTree> set;
  /**
   * Its first and last trees supply the mandatory and usable measure sets in getInit.
   */
  private SortedSet<DecisionTree> measureSort; //Trees sorted by used measures, also used for initialisation
  
  public Strategy(String strategyName){
	absolutePath = Parameters.strategiesPath+"/"+strategyName+".str";
	set=new ParetoOptimalSet<DecisionTree>(new PerformanceTreeComparator(), new QualityTreeComparator());
    measureSort=new TreeSet<DecisionTree>(new MeasureUsedTreeComparator());
  }
  
  /**
   * Declared before the static block because static initialisers run in textual order; placed
   * after it, the block would see a null field.
   */
  private static XStream xStream=new XStream();
  
  static {
    // Every type is denied first; then only null, primitives, arrays, String, collections, maps
    // and the listed project packages are allowed when reading XML.
    xStream.addPermission(NoTypePermission.NONE);
    xStream.addPermission(NullPermission.NULL);
    xStream.addPermission(PrimitiveTypePermission.PRIMITIVES);
    xStream.addPermission(ArrayTypePermission.ARRAYS);
    xStream.allowTypes(new Class[] {String.class});
    xStream.allowTypeHierarchy(Collection.class);
    xStream.allowTypeHierarchy(Map.class);
    xStream.allowTypesByWildcard(new String[] {
        "strategy.**", "decisionTree.**", "pareto.**", "similarity.**",
        "learning.**", "utils.**", "graphStructure.**"
    });
    // These fields are left out of the XML, so they are absent from objects rebuilt by fromName.
    xStream.omitField(DecisionTree.class, "matrix");
    xStream.omitField(Expert.class, "couples");
    xStream.alias("tree", DecisionTree.class);
    xStream.alias("choice", DecisionTreeChoice.class);
    
    try {
      // Each measure is written under its simple class name with all its declared fields omitted,
      // so only which measures are present is stored. If listing fails, the trace is printed and
      // the remaining aliases are skipped.
      for (SimMeasure measure : SimMeasure.getAllMeasures(true)) {
          xStream.alias(measure.getClass().getSimpleName(), measure.getClass());
          for (Field f : measure.getClass().getDeclaredFields()) {
              xStream.omitField(measure.getClass(), f.getName());
            }
        }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  public DecisionTree getDTWithPerf(int i)
  {
	  System.out.println("getElementWithCriterion1 "+i);
	  // Delegates to the Pareto set's first criterion, which is the performance comparator.
	  return set.getElementWithCriterion1(i);
  }
  public DecisionTree getDTWithQual(int i)
  {
	  System.out.println("getElementWithCriterion2 "+i);
	  return set.getElementWithCriterion2(i);
  }
  
  public void save() throws IOException
  {
	    // false opens the file for overwriting, so a save replaces the previous file.
	    BufferedWriter writer=new BufferedWriter(new FileWriter(absolutePath,false));
	    xStream.toXML(this, writer);
	    writer.close();
  }
  
  public static String[] getAllStrategiesNames(){
	  File f=new File(Parameters.strategiesPath);
	  // f.list returns null when the folder does not exist or cannot be read.
	  String[] l=f.list(new ExtensionFileFilter("str"));
	  // No strategies folder yet means no strategies.
	  if (l==null) return new String[0];
	  for (int i=0;i<l.length;i++)
	    l[i]=l[i].replaceAll("\\.str$","");
	  return l;
  }
  
  public DecisionTree getTreeUsing(List<SimMeasure> list)
  {
	// Trees are checked in measure order, and the first whose used measures include all of list
	// wins. An empty list matches the first tree, and null means no tree qualifies.
	for(DecisionTree t : measureSort)
		if(t.getUsedMeasures().containsAll(list))
			return t;
	return null;
  }
  
  public static Strategy fromName(String strategyName) throws IOException{
		String path=Parameters.strategiesPath+"/"+strategyName+".str";
		BufferedReader reader=new BufferedReader(new FileReader(path));
		Strategy res=(Strategy)xStream.fromXML(reader);
		reader.close();
		// Checked only when assertions are enabled.
		assert(res.measureSort.size() > 0);
		return res;
  }
  public DecisionTree getBestDT(){
	  // TreeSet.last throws NoSuchElementException when no tree has been added.
	  return measureSort.last();
  }
  
  public StrategyInitialisation getInit(){
	  // Arguments follow the StrategyInitialisation constructor order: performance values, quality
	  // values, then the first tree's measures as mandatory and the last tree's as usable.
	  return new StrategyInitialisation(set.getCriterion1Values(),set.getCriterion2Values(),
			  measureSort.first().getUsedMeasures(), measureSort.last().getUsedMeasures());
  }

  public void add(DecisionTree tree) {
	  // A tree rejected by the Pareto set never enters measureSort.
	  if(set.add(tree))
		  measureSort.add(tree);
  }
  public Collection<DecisionTree> getAllDT() {
	  // Returns the live set itself, so changes made through it bypass the Pareto set.
	  return measureSort;
  }

}
