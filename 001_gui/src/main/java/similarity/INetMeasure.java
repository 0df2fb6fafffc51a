package similarity;

/**
 * Marks measures that read the network; SimMeasure.getAllMeasures(false) leaves them out.
 */
public interface INetMeasure {
}
