/*
 * Renders queue message activity as a JPEG time-series line chart and returns the image bytes.
 * toChart first has createTimeSeries turn each record into one series, named by its "destination"
 * and plotted from its "messages" list of timestamp strings and optional integer counts. It then
 * styles the chart and plot and writes the image at the requested size. Timestamps are parsed with
 * a clone of the shared static formatter.
 */
package com.valrino.mule.charts;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.time.FixedMillisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.TimeSeriesDataItem;

public class QueueDepthActivityChart {

	/**
	 * Parsing needs the full pattern, including the trailing XXX offset such as Z or -05:00; a
	 * string without it fails and that message is skipped.
	 */
	static SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
			Locale.ENGLISH);

	static {
		formatter.setTimeZone(TimeZone.getTimeZone("America/New_York"));
	}

	/**
	 * If the JPEG write throws IOException, the trace is printed and whatever bytes were written,
	 * possibly none, are returned.
	 */
	public static byte[] toChart(List<Map<String, ?>> queueStatsByQueue, String title, int width, int height) {
		TimeSeriesCollection timeSeriesCollection = createTimeSeries(queueStatsByQueue);

		/**
		 * Create time series chart
		 */
		JFreeChart chart = ChartFactory.createTimeSeriesChart(
				title,
				"Date",
				"Messages",
				timeSeriesCollection,
				true,
				true,
				false);

		chart.setTitle(new TextTitle(title, new Font("Serif", Font.BOLD, 18)));

		chart.setBackgroundPaint(Color.white);

		// getLegend is non-null here because the legend flag passed to createTimeSeriesChart is
		// true.
		chart.getLegend().setFrame(BlockBorder.NONE);

		chart.setBorderVisible(false);

		/**
		 * Get a reference to the plot for further customization...
		 */
		final XYPlot plot = chart.getXYPlot();
		plot.setBackgroundPaint(Color.white);

		plot.setDomainCrosshairVisible(false);
		plot.setRangeCrosshairVisible(false);
		plot.setRangeGridlinesVisible(false);
		plot.setDomainGridlinesVisible(false);


		final XYItemRenderer r = plot.getRenderer();
		if (r instanceof XYLineAndShapeRenderer) {
			final XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) r;
			// Only series 0, the first record in the input list, gets the 2-pixel stroke; the
			// others keep the renderer's default.
			renderer.setSeriesStroke(0, new BasicStroke(2.0f));
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ChartUtils.writeChartAsJPEG(out, chart, width, height, new ChartRenderingInfo( new StandardEntityCollection()));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return out.toByteArray();
	}

	private static TimeSeriesCollection createTimeSeries(List<Map<String, ?>> queueStatsByQueue) {
		TimeSeriesCollection timeSeriesCollection = new TimeSeriesCollection();
		// Each call parses with its own copy, since SimpleDateFormat is not thread-safe.
		SimpleDateFormat parser = (SimpleDateFormat) formatter.clone();
		for (Map<String, ?> statRecord : queueStatsByQueue) {
			String destination = (String) statRecord.get("destination");
			TimeSeries timeSeries = new TimeSeries(destination);
			List<Map<String, ?>> messages = (List<Map<String, ?>>) statRecord.get("messages");	
			for (Map<String, ?> message : messages) {
				String dateStr = (String) message.get("date");
				Integer valueInt = (Integer) message.get("value");
				// A message without a value counts as one
				if (valueInt == null) {
					valueInt = 1;
				}
				Double value = valueInt.doubleValue();
				try {
					Date date = parser.parse(dateStr);
					// addOrUpdate keys on the exact millisecond, so a repeated timestamp replaces
					// rather than sums: values 3 then 5 at one instant plot as 5.
					timeSeries.addOrUpdate(new TimeSeriesDataItem(new FixedMillisecond(date), value));
				} catch (ParseException e) {
					// Only the unparseable message is dropped; the loop goes on with the rest.
					e.printStackTrace();
				}				
			}
			// A record whose messages all failed to parse still adds an empty series.
			timeSeriesCollection.addSeries(timeSeries);
		}
		return timeSeriesCollection;
	}
}
