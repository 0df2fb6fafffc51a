package utils;

public abstract class Parameters {
	
	// Emplacement des fichiers temporaires
	public static  String getTmpRepository(){
		// Only an os.name of exactly "Linux" uses /tmp; every other system writes temp files under
		// the relative data directory.
		if (System.getProperty("os.name").equals("Linux")) return "/tmp";
		else return root;
	}
	
	// Séparateur de fichiers selon le système
	public static  char getFileSeparator(){
		// The system's own separator: '/' on Linux and macOS, a backslash on Windows.
		return java.io.File.separatorChar;
	}

	// Répertoire racine
	public static final String root = "data";
	// Emplacement du Java
	public static final String classPath = "bin";
	// Package contenant les mesures utilisées pour la similarité
	public static final String measuresPackage = "similarity.measures";
	// Emplacement du wrapper arff de weka
	public static final String arffTmpFile = getTmpRepository() + getFileSeparator() + "tmp.arff";

	public static final String costTmpFile = getTmpRepository() + getFileSeparator() + "tmp.cost";

	public static final String dotTmpFile = getTmpRepository() + getFileSeparator() + "tmp.dot";
	// Emplacement des stratégies
	public static final String strategiesPath = root + getFileSeparator() + "strategies";
	// Emplacement de l'ensemble des schémas
	public static final String schemaRep = root + getFileSeparator() + "schemas";

	// Emplacement des tables de hachage(dictionaire)
	public static final String expertRep = root + getFileSeparator() + "expert";

	// Emplacement des fichiers .dot
	public static final String dotRep = root + getFileSeparator() + "dot";

	// Taille de la fenetre d'accueil (en pixel, et selon le ratio 4/3)
	public static final int WINDOW_HEIGHT = 768;
	public static final int WINDOW_WIDTH = 1024;

	// Ratio par défaut en prefixe et en suffixe du matching d'un arc
	public static final int RATIO_PREFIX = 3;
	public static final int RATIO_SUFFIX = 3;

	// Seuil de similarité des étiquettes pour considérer que deux étiquettes
	// peuvent notamment être mise en relation soit de synonymie, soit de
	// distance.
	public static final double SIMILARITY_THRESHOLD = 0.3;
	// Seuils de similarité des étiquettes, choisis selon un pourcentage
	public static final double[] SIMILARITY_THRESHOLDS = { 0.1, 0.25, 0.4, 0.6 };
	// Seuil de similarité des étiquettes pour décider les creation des arcs de
	// matching des premiere ou de derniere niveaux d'un chemin
	public static final double MIN_SIMILARITY_FOR_PREFIX_OR_SUFFIXE = 0.6;
	// Pour le seuil de prise en compte des contraintes d'ecart
	public static final double K = 1;
	
	public static final int NB_NIVEAUX = 1;
	// Poids minimum des niveaux pour la comparaison en selon la relation
	public static final double MIN_WEIGHT = 1.5;
	// Poids des relations en sous ontologie
	public static final double RELATION_TT = 0.1;
	public static final double RELATION_RR = 0.5;
	// Poids des relations de substitution
	public static final double RELATION_TCT = 0.2;
	public static final double RELATION_CT = 0.25;
	public static final double RELATION_CC = 0.25;
	// Poids de la relation de substitution avec un symbole spécial
	public static final double RELATION_SMS = 0.0;
	
	//Poids pour laisser le choix de la similiarité des arêtes de matching
	public static final double COEFFICIENT_MATCH_EDGE_SIM = 0.2;
	
	//Écart pour pouvoir crée les fonctions gaussiennes des arêtes de matching
	public static final double SIGMA = 0.05;	
	
	//Seuil du limit inf d'une arête de matching pour décider sa création
	public static final double THRESHOLD_FOR_CREATING_MATCH_EDGE = 0.2;
	
	public static final double WORDNET_SYNONYM_SIM_VALUE = 0.9;
	
	public static final double WORDNET_HYPONYM_SIM_VALUE = 0.6;
	
	public static final double WORDNET_HYPERONYM_SIM_VALUE = 0.5;
	
	// limite petite taille d'etiquette (sous remplacement)
	public static final int LIMIT_FOR_TOO_SMALL_LABELS = 9;
	
	// Seuil de similarité correspondant au pourcentage donné (par tranches de 25)
	public static double getThreshold(int pourcent){
		// (pourcent - 1)/25 is integer division before ceil, so ceil has no effect: 1..25 gives
		// index 0, 26..50 gives 1, 51..75 gives 2, 76..100 gives 3; 0 maps to index 0 and anything
		// above 100 goes out of bounds.
		return SIMILARITY_THRESHOLDS[(int)Math.ceil((pourcent - 1)/25)];
		
	}
}
