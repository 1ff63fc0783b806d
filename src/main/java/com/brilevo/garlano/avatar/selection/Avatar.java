package com.brilevo.garlano.avatar.selection;

/**
 * One avatar of the picker: the id sent back when it is chosen, and the location of its image in
 * the form that the Universal Image Loader reads ("file:///...", "assets://...", "http://...").
 */
public class Avatar {
	public String identifier;
	public String imageUri;

	public Avatar(String identifier, String imageUri) {
		this.identifier = identifier;
		this.imageUri = imageUri;
	}
}
