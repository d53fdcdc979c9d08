package galnenix;

import dec.ValidatorRoot;

/**
 * Declaratii Electronice. Validare si incarcare in baza de date a unui document AMEF.
 * <p> parseDocument(xmlFileName, trace); 
 * @version    $Date: 2018-11-09 $
 */
 
public class Validator extends ValidatorRoot
{
    /**
     * Denumire validator.
     */
    public static final String DECLARATION_name  = "a4200";    


    /**
     * Tabela de versiuni a validatorului.
     */
    private static String[] _dateVersionTable = {"2017-12 J1.0.2 0 0 2018-11-09"};

    
    
    /**
     * Constructor 
     */
    public Validator()
    {
       // Registers the name "a4200" and the version table with ValidatorRoot; this must happen
       // before any document is parsed.
       this.initialize(DECLARATION_name, _dateVersionTable);
    }

  /////////////////////////////////
  ///////// test  /////////////////
  ////////////////////////////////

  public static void main(String[] argv)
  {
     Validator vld = new Validator(); 
  
     String file = argv[0];
     // Trace output goes to the XML path plus ".txt", and the integer result is printed unchanged.
     int result = vld.parseDocument(file, file + ".txt");
     System.out.println("rezultat:" + result);
  }
}
