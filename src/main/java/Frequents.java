/*
 * Runs a Hadoop MapReduce job that, as main wires it, counts input lines: FirstMapper emits one
 * count per record under a key built with nothing added, and MyReducer sums the counts per key.
 * MyReducer also appends each key's text, with parentheses removed, as a new line of the "res"
 * configuration value. SecondMapper reads "res" as lines of words separated by a comma and a
 * space, and emits a 1 for each line whose words all appear among a record's normalized words.
 * SecondReducer counts those 1s per itemset. Main sets neither SecondMapper nor SecondReducer on
 * its job.
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

public class Frequents {

  // 1st mapper class - FirstMapper
  public static class FirstMapper extends Mapper<LongWritable, Text, SetWritable, IntWritable> {    

    private int lineCount;

    @Override
    public void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
      List<String> stopWords = Arrays.asList(context.getConfiguration().getStrings("stopWords"));
      Model words = new Model();
      List<String> model1 = new ArrayList<String>();
      List<String> model2 = new ArrayList<String>();
      List<String> model3 = new ArrayList<String>();
      int threshold = Integer.parseInt(context.getConfiguration().get("threshold"));
      String[] lines = value.toString().split("[\\r\\n]+");
      // TextInputFormat passes each line as its own value, so the split finds no line breaks and
      // returns one element, even [""] for an empty line; lineCount is therefore 1 for every
      // record, and each call overwrites the field.
      lineCount = lines.length;
      SetWritable set = new SetWritable();
      // Every record writes an identically built key, so if SetWritable compares such keys as
      // equal, the reducer gets all counts together; 10 input lines give a total of 10.
      context.write(set, new IntWritable(lineCount));
    }
  }
  
  public static class SecondMapper extends Mapper<LongWritable, Text, SetWritable, IntWritable> {
	  @Override
	  public void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
	    List<String> stopWords = Arrays.asList(context.getConfiguration().getStrings("stopWords"));
	    List<String> atomicItems = new ArrayList<String>();
	    // Fills atomicItems with the record's distinct normalized words, so each basket
	    // contributes a word at most once.
	    processWordsOfOneBasket( value.toString(), atomicItems, stopWords);	    
	    String results = context.getConfiguration().get("res");
	    // Each line of "res" is one candidate itemset.
	    String[] itemsets = results.split("\n");
	    for (String curString: itemsets) {
	    	  String[] potentialFrequentSet = curString.split(", ");
		      int cardinality = potentialFrequentSet.length;
		      // pos ends at -1 only when some word is missing. For the itemset "a, b" and basket
		      // words [a, c], "a" gives 0, then "b" gives -1 and the loop breaks, so nothing is
		      // written.
		      int pos = -1;
		      SetWritable set = new SetWritable();
		      for (String curWord: potentialFrequentSet) {
		        pos = atomicItems.indexOf(curWord);
		        set.add(new Text(curWord));
		        if (pos == -1) {
		          break;
		        }
		      }
		      // print out set only if all elements are found in atomicItems
		      if (pos != -1) {
		        context.write(set, new IntWritable(1));
		      }
		    }
	    }
	   
	  private void processWordsOfOneBasket(String line, List<String> atomicItems, List<String> stopWords) {
	    // get separate words
	    String[] words = line.replaceAll("[^a-zA-Z ]", "").toLowerCase().split("\\s+");
	    // The HashSet removes repeated words, so atomicItems follows the set's iteration order
	    // rather than the order in the text.
	    Set<String> set = new HashSet<String>(Arrays.asList(words));       
	    Iterator<String> it = set.iterator();
	    while (it.hasNext()) {
	      String word = it.next();
	      // Stop words are matched before the trailing s is cut. The length test drops the empty
	      // token that split produces when the line starts with a space.
	      if (!stopWords.contains(word) && word.length() > 0) {
	        // Only one trailing s is removed: "Cats, the dogs!" becomes "cats the dogs", and this
	        // yields "cat" and "dog" while "the" is dropped.
	        if (word.charAt(word.length()-1) == 's') {
	          word = word.substring(0, word.length()-1);
	        }
	        atomicItems.add(word);
	      }          
	    }
	  }
  }
  
	public static class SecondReducer extends Reducer<SetWritable, IntWritable, SetWritable, IntWritable> {
	  @Override
	  public void reduce(SetWritable key, Iterable<IntWritable> values, Context context) throws IOException, InterruptedException {
	    // Counts values rather than summing them; because SecondMapper writes only 1s, the two
	    // agree, e.g. three baskets containing {a, b} give 3.
	    int counter = 0;
	    for (IntWritable count : values) {
	      counter++;
	    }
	    
	    context.write(key, new IntWritable(counter));
	  }
	}
	
    public static class MyReducer extends Reducer<SetWritable, IntWritable, SetWritable, IntWritable> {

      @Override
      public void reduce(SetWritable key, Iterable<IntWritable> values, Context context) throws IOException, InterruptedException {
        // Writes the sum of the values for the key.
        int sum = 0;
        for (IntWritable count : values) {
          sum += count.get();
        }
        context.write(key, new IntWritable(sum));
        // Each reduce call appends one line to the task's "res" value, so an initially empty value
        // becomes "\n" followed by the first key's text.
        String res = context.getConfiguration().get("res");
        // A key whose text is (a, b) adds the line "a, b", the same format SecondMapper splits on
        // ", ".
        String curRes = key.toString().replaceAll("[()]", ""); //remove parentheses
        context.getConfiguration().set("res", res + "\n" + curRes);
      }

    }

    public static void main(String[] args) throws Exception {
      Configuration conf = new Configuration();

      // Job.getInstance copies conf, so the settings below must go through job.getConfiguration()
      // to reach the tasks.
      Job job = Job.getInstance(conf);
      // stop words
      job.getConfiguration().set("stopWords", 
        "without,see,unless,due,also,must,might,like,]," +
        "[,},{,<,>,?,\\,/,),(,will,may,can,much,every," +
        "the,in," +
        "other,this,the,many,any," +
        "an,or,for,in,"+
        "a,is,a," +
        "about,above,after,again,against,all,am,an,and,any,are,aren't,as,at,be,because,been,before,being,below,between,both,but,by," +
        "can’t,cannot,could,couldn’t,did,didn’t,do,does,doesn’t,doing,don’t,down,during,each," +
        "few,for,from,further,had,hadn’t,has,hasn’t,have,haven’t,having,he,he’d,he’ll,he’s,her,here,here’s,hers,herself,him,himself," + 
        "his,how,how’s,i , i,i’d,i’ll,i’m,i’ve,if,in,into,is,isn’t,it,it’s,its,itself,let’s,me,more,most,mustn’t,my,myself," +
        "no,nor,not,of,off,on,once,only,ought,our,ours,ourselves,out,over,own," +
        "same,shan’t,she,she’d,she’ll,she’s,should,shouldn’t,so,some,such," +
        "than,that,that’s,their,theirs,them,themselves,then,there,there’s,these,they,they’d,they’ll,they’re,they’ve,this,those,through,to,too," +
        "under,until,up," +
        "very," +
        "was,wasn’t,we,we’d,we’ll,we’re,we’ve,were,weren’t,what,what’s,when,when’s,where,where’s,which,while,who,who’s,whom,why,why’s," +
        "with,won’t,would,wouldn’t," +
        "you,you’d,you’ll,you’re,you’ve,your,yours,yourself,yourselves," +
        ")");

      // threshold
      job.getConfiguration().set("threshold", "1");
      
      // candidate frequent sets, initially empty
      job.getConfiguration().set("res", "");

      job.setJarByClass(Frequents.class);
      job.setMapperClass(FirstMapper.class);
      job.setReducerClass(MyReducer.class);
      job.setInputFormatClass(TextInputFormat.class);
      job.setOutputFormatClass(TextOutputFormat.class);
      
      // With no separate map output classes set, these types also apply to the mapper output,
      // which matches what FirstMapper writes.
      job.setOutputKeyClass(SetWritable.class);
      job.setOutputValueClass(IntWritable.class);

      FileInputFormat.addInputPath(job, new Path(args[0]));
      // FileOutputFormat rejects the job if the directory given by args[1] already exists.
      FileOutputFormat.setOutputPath(job, new Path(args[1]));
      // Blocks until the job ends, printing progress; a failed job ends main with an error.
      if (!job.waitForCompletion(true)) {
        throw new IllegalStateException("Job failed");
      }
   }
}
