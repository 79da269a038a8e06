/*
 * Tests for Frequents, run against small basket files written to a JUnit temporary folder. The
 * main tests run the whole program and read its single reducer output file. The second-pass test
 * builds a local Job around SecondMapper and SecondReducer, passing stop words and candidate sets
 * through the Configuration keys "stopWords" and "res". The MyReducer test calls reduce directly
 * with a Mockito context that hands back a real Configuration.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FrequentsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Each call makes a new temporary file, so tests never share input.
   */
  private File baskets(String lines) throws Exception {
    File in = tmp.newFile();
    Files.write(in.toPath(), lines.getBytes(StandardCharsets.UTF_8));
    return in;
  }

  /**
   * Reads only part-r-00000, so these checks hold only while the job writes all output through one
   * reducer.
   */
  private String partFile(File out) throws Exception {
    return new String(Files.readAllBytes(new File(out, "part-r-00000").toPath()), StandardCharsets.UTF_8);
  }

  @Test
  public void mainCountsBaskets() throws Exception {
    // The directory is named but not created, because Hadoop's FileOutputFormat rejects an output
    // directory that already exists.
    File out = new File(tmp.getRoot(), "out");

    Frequents.main(new String[] {baskets("milk bread\nbeer\nthe breads\n").getPath(), out.getPath()});

    // Three input lines give a count of 3 on the empty set's "()" key.
    assertEquals("()\t3\n", partFile(out));
  }

  // A gzip file cut short fails the job's task.
  @Test(expected = IllegalStateException.class)
  public void mainFailsWhenTheJobFails() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    GZIPOutputStream gzip = new GZIPOutputStream(bytes);
    gzip.write("milk bread\nbeer\n".getBytes(StandardCharsets.UTF_8));
    gzip.close();
    File in = new File(tmp.getRoot(), "baskets.gz");
    // Arrays.copyOf keeps only the first 20 bytes, so the file ends partway through the compressed
    // stream.
    Files.write(in.toPath(), Arrays.copyOf(bytes.toByteArray(), 20));

    Frequents.main(new String[] {in.getPath(), new File(tmp.getRoot(), "out").getPath()});
  }

  // Punctuation and case dropped, "and" a stop word, "breads" a plural, "milk" twice in one basket,
  // "wine" in no basket, and "milk, bread" given in both orders, so one basket counts it twice.
  @Test
  public void secondPassCountsBasketsHoldingEachCandidate() throws Exception {
    Configuration conf = new Configuration();
    conf.set("stopWords", "the,and");
    conf.set("res", "milk, bread\nbread, milk\nmilk\nbread\nand\nbeer, wine");
    Job job = Job.getInstance(conf);
    job.setMapperClass(Frequents.SecondMapper.class);
    job.setReducerClass(Frequents.SecondReducer.class);
    job.setOutputKeyClass(SetWritable.class);
    job.setOutputValueClass(IntWritable.class);
    FileInputFormat.addInputPath(job, new Path(baskets("Milk and bread\nbeer, milk! MILK\nthe breads\n").getPath()));
    File out = new File(tmp.getRoot(), "out");
    FileOutputFormat.setOutputPath(job, new Path(out.getPath()));

    assertTrue(job.waitForCompletion(false));
    // Baskets reduce to {milk, bread}, {beer, milk} and {bread}, so milk and bread each appear in
    // 2 baskets, and the pair's 2 comes from its two orderings matching the first basket.
    assertEquals("(bread)\t2\n(bread, milk)\t2\n(milk)\t2\n", partFile(out));
  }

  @Test
  @SuppressWarnings("unchecked")
  public void myReducerSumsCountsAndHandsOnTheSet() throws Exception {
    // Passing false skips Hadoop's default resources, so the Configuration holds only "res".
    Configuration conf = new Configuration(false);
    conf.set("res", "");
    Frequents.MyReducer.Context context = mock(Frequents.MyReducer.Context.class);
    when(context.getConfiguration()).thenReturn(conf);
    SetWritable key = new SetWritable();
    key.add(new Text("milk"));
    key.add(new Text("bread"));

    new Frequents.MyReducer().reduce(key, Arrays.asList(new IntWritable(2), new IntWritable(1)), context);

    verify(context).write(key, new IntWritable(3));
    // The summed set is appended to "res" as a newline followed by its items without parentheses.
    assertEquals("\nbread, milk", conf.get("res"));
  }
}
