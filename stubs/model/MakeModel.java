// Makes src/main/assets/model.pb, the small graph that stands in for the app's segmentation model:
// input ImageTensor (uint8 [1,h,w,3]), output SemanticPredictions (int32 [1,h,w]) holding 15
// (person) where a pixel is brighter than the picture's mean, else 0.
// Run: java -cp "$(cat target/classpath.txt)" stubs/model/MakeModel.java src/main/assets/model.pb
import org.tensorflow.Graph;
import org.tensorflow.Operand;
import org.tensorflow.ndarray.Shape;
import org.tensorflow.op.Ops;
import org.tensorflow.op.core.Placeholder;
import org.tensorflow.types.TFloat32;
import org.tensorflow.types.TInt32;
import org.tensorflow.types.TUint8;

import java.nio.file.Files;
import java.nio.file.Path;

public class MakeModel {
    public static void main(String[] args) throws Exception {
        try (Graph graph = new Graph()) {
            Ops tf = Ops.create(graph);
            Operand<TUint8> image = tf.withName("ImageTensor").placeholder(TUint8.class,
                    Placeholder.shape(Shape.of(1, Shape.UNKNOWN_SIZE, Shape.UNKNOWN_SIZE, 3)));
            Operand<TFloat32> brightness = tf.math.mean(tf.dtypes.cast(image, TFloat32.class), tf.constant(3));
            Operand<TFloat32> mean = tf.math.mean(brightness, tf.constant(new int[]{0, 1, 2}));
            Operand<TInt32> person = tf.dtypes.cast(tf.math.greater(brightness, mean), TInt32.class);
            tf.withName("SemanticPredictions").math.mul(person, tf.constant(15));
            Files.write(Path.of(args[0]), graph.toGraphDef().toByteArray());
        }
    }
}
