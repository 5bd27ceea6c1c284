/*
 * Collects field values per name in memory; a daemon thread started by the constructor rewrites
 * them to a file under snapshots once a minute. Writers and the saver share the concurrent maps
 * and the synchronized field set. The file is a tab-separated table whose columns are every field
 * ever seen and whose rows are the names. stopProcessing ends the loop only after its current
 * sleep.
 */
package p.assets;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Snapshot implements Runnable {
	protected String name;
	protected File outpputFile;
	protected ConcurrentHashMap<String, ConcurrentHashMap> pool;
	protected volatile boolean isRuning;
	protected Set<String> fulltFieldsList ;

	public Snapshot(String name) {
		this.name = name;
		pool = new ConcurrentHashMap<String, ConcurrentHashMap>();
		fulltFieldsList = Collections.synchronizedSet(new HashSet<String>());
		isRuning = true;
		outpputFile = new File("snapshots", name + "_snapshot.txt");
		outpputFile.getParentFile().mkdirs();
		System.out.println("Initilazing snapshot: " + outpputFile.getAbsolutePath());
		
		Thread t = new Thread(this, "Thread_" + name + "_snapshotSaver");
		t.setDaemon(true);
		t.start();
	}

	public void updateSnapshot(String field, String name, String value) {
		fulltFieldsList.add(field);
		// putIfAbsent followed by a fresh get means two callers racing on a new name both write
		// into the same inner map.
		ConcurrentHashMap<String, String> p1 = pool.get(name);
		if (p1 == null) {
			p1 = new ConcurrentHashMap<String, String>();
			pool.putIfAbsent(name, p1);
			p1 = pool.get(name);
		}
		p1.put(field, value);

	}
	
	public void stopProcessing(){
		isRuning=false;
	}

	@Override
	public void run() {
		while (isRuning) {
			try {
				saveSnapshot();

			} catch (Exception e) {
				System.out.println("Snapshot " + name + " caused exception" + e);
				e.printStackTrace();
			}
			try {
				// The first save runs as soon as the thread starts. After stopProcessing the loop
				// can still sleep up to a minute before it ends.
				Thread.sleep(1000 * 60);
			} catch (Exception e) {
				System.out.println("Snapshot " + name + " caused exception" + e);
			}
		}

	}

	protected void saveSnapshot() throws Exception {
		StringBuilder sb = new StringBuilder();
		String header = "#\r\n" +
						"# Snapshot: " + this.name + " \r\n" 
						+ "# generated: " + new Date().toString() + "\r\n"
						+ "#\r\n" + "\r\n";
		sb.append(header);
		sb.append(" \t");
		// One copy, taken under the set's lock, serves the header and every row.
		String[] fields = fulltFieldsList.toArray(new String[0]);
		
		for (String s : fields) {
			sb.append(s);
			sb.append("\t");
		}		
		sb.append("\r\n");

		for (Map.Entry<String, ConcurrentHashMap> e : pool.entrySet()) {
			String name = e.getKey();
			ConcurrentHashMap<String, String> p1 = e.getValue();
			sb.append(name);
			sb.append("\t");
			for (String s : fields) {
				String value = p1.get(s);
				// A field never set for this name is written as a single space, so the columns
				// stay aligned.
				if (value == null) {
					sb.append(" ");
				} else {
					sb.append(value);
				}
				sb.append("\t");
			}
			sb.append("\r\n");
		}

		// Each save overwrites the whole file, encoded as cp1251.
		FileOutputStream fos = new FileOutputStream(outpputFile);
		fos.write(sb.toString().getBytes("cp1251"));
		fos.flush();
		fos.close();
	}

}
