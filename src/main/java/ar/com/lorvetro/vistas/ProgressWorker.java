/*
 * Moves the frame's progress bar in the background while documents are processed: 0 to 100 is
 * split into equal slices, one per document, and the bar creeps through the slice of the current
 * document, jumping to the next slice's start when the count of documents in the INVALIDO or
 * complete states grows. setPBar must run before execute, because doInBackground reads pb.
 */
package ar.com.lorvetro.vistas;

import ar.com.lorvetro.controladores.PrincipalBase;
import ar.com.lorvetro.entidades.EstadoDoc;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

public class ProgressWorker extends SwingWorker<Void, Integer> {
	
	private JProgressBar pb;
	private PrincipalBase principal;
	int delay;
	int index;
	int nroDocs;
	int maxParcial;
	int maxParcialAnterior;
	
	
	public ProgressWorker(PrincipalBase principalBase) {
		this.principal = principalBase;
		delay = 1000;
		index = 0;
		nroDocs = 0;
		maxParcial = 10;
		maxParcialAnterior = 10;
	}

	@Override
	protected void process(List<Integer> chunks) {
		// Published values are coalesced, so only the latest one is applied, and none once the
		// worker has finished.
		if(!isDone()) {
			pb.setValue(chunks.get(chunks.size() -1));
		}
	}

	@Override
	protected Void doInBackground() throws Exception {
		while(pb.getValue() < 99) {
			if(principal.tiempoDeSleepsDeTesting != 0) {
				this.delay = 500;
			}else {
				// Each step waits 1000 ms per document, capped at 4000 ms from four documents up;
				// for example, 2 documents give 2000 ms.
				this.delay = principal.getCantDocumentos() >= 4 ? 4000 : 1000 * principal.getCantDocumentos();
			}

			logicaDeProgreso();

										
			// The worker only advances up to the end of the current slice and then waits, polling
			// every 100 ms while it is capped; a cancel interrupts either sleep.
			if(index < maxParcial) {
				index++;
				publish(index);
				Thread.sleep(delay);
			} else {
				Thread.sleep(100);
			}
		}
		return null;
	}
	
	private void logicaDeProgreso() {
		nroDocs = principal.getCantDocEnEstados(EstadoDoc.INVALIDO, principal.estadoApp.getEstadoCompleto());
		
		if(principal.getCantDocumentos() == 0) {
			return;
		}
		// Integer division sets the slice width: with 3 documents and 1 counted, width is 100 / 3
		// = 33, maxParcial becomes 66 and index jumps to 33.
		maxParcial = ( 100 / principal.getCantDocumentos()) * (nroDocs + 1);
		if(maxParcial != maxParcialAnterior) {
			index = (100 / principal.getCantDocumentos()) * (nroDocs);
			maxParcialAnterior = maxParcial;
		}
	}
	/**
	 * Publishes the recomputed position at once instead of waiting for the background loop's next
	 * sleep.
	 */
	public void refrescarSinDelay() {
		logicaDeProgreso();
		publish(index);
	}
	
	@Override
	protected void done() {
		try {
			get();
		} catch (CancellationException | InterruptedException e) {
			// Cancelling the worker is the expected way to stop it, so it is not treated as an
			// error.
			System.out.println("Cancelado correctamente. no es error");
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
	}
	
	public void setPBar(){
		this.pb = this.principal.getFrame().progressBar;
		pb.setValue(0);
	}

}
