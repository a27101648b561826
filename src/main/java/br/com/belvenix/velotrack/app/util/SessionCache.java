package br.com.belvenix.velotrack.app.util;

import br.com.belvenix.velotrack.app.Models.Place;
import br.com.belvenix.velotrack.app.bean.Veiculo;

import java.util.ArrayList;
import java.util.List;

/**
 * A process-wide, in-memory store of vehicles and places. It is empty again after the process
 * restarts.
 */
public class SessionCache {
	
	public static SessionCache instance; 
	
	private List<Veiculo> veiculos = new ArrayList<>();
	private List<Place> places;
	
	public static SessionCache getInstance() {
		if (instance == null) instance = new SessionCache();
		return instance;
	}
	
	private SessionCache() {
		
	}
	
	/**
	 * Salva um veiculo no cache, caso o veiculo ja exista ele substitui o veiculo antigo por esse.
	 * 
	 * @param novoVeiculo
	 */
	public void putVeiculo(Veiculo novoVeiculo) {
		boolean achei = false;
		int index = 0;
		int i = 0;
		
		// With duplicate codes, the last matching entry is the one replaced.
		for (Veiculo v : veiculos) {
			if (v.getVehicleCode().equals(novoVeiculo.getVehicleCode())) {
				achei = true;
				index = i; 
			}
			i++;
		}
		
		if (!achei) {
			veiculos.add(novoVeiculo);
		} else {
			veiculos.set(index, novoVeiculo);
		}
	}
	
	/**
	 * Recupera o veiculo requisitado com o codigo passado.
	 */
	public Veiculo getVeiculo(String code) {
		// Returns the first vehicle whose code equals code, or null if none matches.
		for (Veiculo v : veiculos) {
			if (v.getVehicleCode().equals(code)) {
				return v;
			}
		}
		
		return null;
	}


	/**
	 * @param places the places to set
	 */
	public void setPlaces(List<Place> places) {
		this.places = places;
	}

	/**
	 * @return the places
	 */
	public List<Place> getPlaces() {
		return places;
	}
	
	public void clearPlaces() {
		this.places = null;
	}
	
	/**
	 * Only vehicles are cleared; places stay until clearPlaces is called.
	 */
	public void clear() {
		veiculos.clear();
	}
	
}
