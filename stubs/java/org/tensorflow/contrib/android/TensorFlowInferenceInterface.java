// Replacement for TensorFlow's Android inference interface: it loads the graph from the app's
// assets, and feeds, runs and fetches through TensorFlow Java.
package org.tensorflow.contrib.android;

import android.content.res.AssetManager;

import org.tensorflow.Graph;
import org.tensorflow.Result;
import org.tensorflow.Session;
import org.tensorflow.Tensor;
import org.tensorflow.ndarray.Shape;
import org.tensorflow.ndarray.buffer.DataBuffers;
import org.tensorflow.proto.GraphDef;
import org.tensorflow.types.TInt32;
import org.tensorflow.types.TUint8;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Feeds, runs and fetches through a TensorFlow Java session on a graph read from the assets; run
 * ignores enableStats here, whereas the TensorFlow Android library gathers run statistics when it
 * is true.
 */
public class TensorFlowInferenceInterface {
    private final Graph graph = new Graph();
    private final Session session;
    private final Map<String, Tensor> feeds = new HashMap<>();
    private final Map<String, Tensor> fetches = new HashMap<>();
    private Result lastResult;

    public TensorFlowInferenceInterface(AssetManager assets, String model) {
        try (InputStream in = assets.open(model)) {
            graph.importGraphDef(GraphDef.parseFrom(in));
        } catch (IOException e) {
            throw new RuntimeException("Failed to load model from '" + model + "'", e);
        }
        session = new Session(graph);
    }

    public void feed(String inputName, byte[] src, long... dims) {
        Tensor old = feeds.put(inputName, TUint8.tensorOf(Shape.of(dims), DataBuffers.of(src, true, false)));
        if (old != null) {
            old.close();
        }
    }

    public void run(String[] outputNames, boolean enableStats) {
        Session.Runner runner = session.runner();
        for (Map.Entry<String, Tensor> feed : feeds.entrySet()) {
            runner.feed(feed.getKey(), feed.getValue());
        }
        for (String name : outputNames) {
            runner.fetch(name);
        }
        if (lastResult != null) {
            lastResult.close();
        }
        fetches.clear();
        lastResult = runner.run();
        for (int i = 0; i < outputNames.length; i++) {
            fetches.put(outputNames[i], lastResult.get(i));
        }
        for (Tensor tensor : feeds.values()) {
            tensor.close();
        }
        feeds.clear();
    }

    public void fetch(String outputName, int[] dst) {
        ((TInt32) fetches.get(outputName)).copyTo(DataBuffers.of(dst, false, false));
    }
}
