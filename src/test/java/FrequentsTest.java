import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FrequentsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void mainCountsBaskets() throws Exception {
    File in = tmp.newFile("baskets.txt");
    Files.write(in.toPath(), "milk bread\nbeer\nthe breads\n".getBytes(StandardCharsets.UTF_8));
    File out = new File(tmp.getRoot(), "out");

    Frequents.main(new String[] {in.getPath(), out.getPath()});

    assertEquals("()\t3\n", new String(Files.readAllBytes(new File(out, "part-r-00000").toPath()), StandardCharsets.UTF_8));
  }

  @Test
  @SuppressWarnings("unchecked")
  public void myReducerSumsCountsAndHandsOnTheSet() throws Exception {
    Configuration conf = new Configuration(false);
    conf.set("res", "");
    Frequents.MyReducer.Context context = mock(Frequents.MyReducer.Context.class);
    when(context.getConfiguration()).thenReturn(conf);
    SetWritable key = new SetWritable();
    key.add(new Text("milk"));
    key.add(new Text("bread"));

    new Frequents.MyReducer().reduce(key, Arrays.asList(new IntWritable(2), new IntWritable(1)), context);

    verify(context).write(key, new IntWritable(3));
    assertEquals("\nbread, milk", conf.get("res"));
  }
}
