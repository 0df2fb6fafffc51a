/*
 * Carries the values a strategy hands out for initialisation: sorted performance and quality
 * levels, plus the mandatory and usable measure sets. All four are stored as passed and returned
 * by the getters without copying.
 */
package strategy;

import java.util.Set;
import java.util.SortedSet;

import similarity.SimMeasure;

public class StrategyInitialisation {
	
	private SortedSet<Integer> qualityValues,performanceValues;
	private Set<SimMeasure> usable,mandatory; //The set of usable measures, the set of mandatory ones
	
	/**
	 * Parameters come as performance, quality, mandatory, usable, which differs from the order of
	 * the field declarations.
	 */
	public StrategyInitialisation(SortedSet<Integer> performanceValues, SortedSet<Integer> qualityValues, Set<SimMeasure> mandatory, Set<SimMeasure> usable)
	{
		this.qualityValues=qualityValues;
		this.performanceValues=performanceValues;
		this.usable=usable;
		this.mandatory=mandatory;
	}
	
	public SortedSet<Integer> getQualityValues(){return qualityValues;}
	public SortedSet<Integer> getPerformanceValues(){return performanceValues;}
	
	public Set<SimMeasure> getUsable() {
		return usable;
	}
	
	public Set<SimMeasure> getMandatory(){
		return mandatory;
	}


}
