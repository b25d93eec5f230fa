/*
 * Tests QueueDepthActivityChart by feeding it per-queue stats built as maps, where each queue
 * holds a "destination" name and a "messages" list of date/value maps. One test decodes the
 * rendered bytes to check the image size. The others reach the private createTimeSeries through
 * reflection, to check how messages become series points and that results match when many threads
 * build them at once.
 */
package com.valrino.mule.charts;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.junit.Test;

public class QueueDepthActivityChartTest {

	/**
	 * A null value leaves the "value" key out entirely rather than storing null, so tests can
	 * exercise a message that has no value.
	 */
	private static Map<String, ?> message(String date, Integer value) {
		Map<String, Object> message = new HashMap<>();
		message.put("date", date);
		if (value != null) {
			message.put("value", value);
		}
		return message;
	}

	private static Map<String, ?> queue(String destination, List<Map<String, ?>> messages) {
		return Map.of("destination", destination, "messages", messages);
	}

	/**
	 * Looks up the static createTimeSeries(List) and calls it with a null receiver; anything it
	 * throws arrives wrapped in InvocationTargetException.
	 */
	private static TimeSeriesCollection createTimeSeries(List<Map<String, ?>> stats) throws Exception {
		Method create = QueueDepthActivityChart.class.getDeclaredMethod("createTimeSeries", List.class);
		create.setAccessible(true);
		return (TimeSeriesCollection) create.invoke(null, stats);
	}

	@Test
	public void toChartReturnsJpegOfRequestedSize() throws Exception {
		List<Map<String, ?>> stats = List.of(
				queue("orders", List.of(message("2026-12-17T10:00:00.000-05:00", 3),
						message("2026-12-17T10:05:00.000-05:00", 7))),
				queue("invoices", List.of(message("2026-12-17T10:02:00.000-05:00", 2))));

		byte[] jpeg = QueueDepthActivityChart.toChart(stats, "Queue depth", 640, 480);

		// ImageIO.read returns null for bytes it cannot decode, so a bad image would fail on the
		// next line with a NullPointerException rather than an assertion.
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
		assertEquals(640, image.getWidth());
		assertEquals(480, image.getHeight());
	}

	/**
	 * The test expects a valueless message to count as 1, the later of two messages with the same
	 * timestamp to win (9 over 4), and an unparseable date to be skipped, leaving three orders
	 * points.
	 */
	@Test
	public void createTimeSeriesAppliesMessageRules() throws Exception {
		List<Map<String, ?>> stats = List.of(
				queue("orders", List.of(message("2026-12-17T10:00:00.000-05:00", null),
						message("2026-12-17T10:01:00.000-05:00", 4),
						message("2026-12-17T10:01:00.000-05:00", 9),
						message("not-a-date", 5),
						message("2026-12-17T10:02:00.000-05:00", 6))),
				queue("invoices", List.of(message("2026-12-17T10:00:00.000-05:00", 2))));

		TimeSeriesCollection collection = createTimeSeries(stats);

		assertEquals(2, collection.getSeriesCount());
		TimeSeries orders = collection.getSeries("orders");
		assertEquals(3, orders.getItemCount());
		assertEquals(1.0, orders.getValue(0).doubleValue(), 0.0);
		assertEquals(9.0, orders.getValue(1).doubleValue(), 0.0);
		assertEquals(6.0, orders.getValue(2).doubleValue(), 0.0);
		assertEquals(2.0, collection.getSeries("invoices").getValue(0).doubleValue(), 0.0);
	}

	@Test
	public void createTimeSeriesParsesDatesFromManyThreads() throws Exception {
		List<Map<String, ?>> messages = new ArrayList<>();
		for (int i = 0; i < 50; i++) {
			// Minutes run 0..49 with i, so every timestamp is distinct; for example, i=13 gives
			// 2026-02-14T13:13.
			messages.add(message(String.format("2026-%02d-%02dT%02d:%02d:00.000-05:00", 1 + i % 12, 1 + i % 28, i % 24, i), i));
		}
		List<Map<String, ?>> stats = List.of(queue("orders", messages));
		// Built on one thread as the reference that every concurrent result must equal.
		TimeSeriesCollection expected = createTimeSeries(stats);

		ExecutorService pool = Executors.newFixedThreadPool(8);
		List<Future<TimeSeriesCollection>> results = new ArrayList<>();
		for (int i = 0; i < 200; i++) {
			// 200 calls spread over 8 threads, so date parsing runs concurrently.
			results.add(pool.submit(() -> createTimeSeries(stats)));
		}
		for (Future<TimeSeriesCollection> result : results) {
			assertEquals(expected, result.get());
		}
		pool.shutdown();
	}
}
