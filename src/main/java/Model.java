/**
 * FirstMapper makes one per record and uses nothing of it, so it holds nothing.
 */
public class Model {
}
