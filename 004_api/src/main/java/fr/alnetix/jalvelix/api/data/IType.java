package fr.alnetix.jalvelix.api.data;

//TODO : consider having None type instead of null for data values ? or maybe not ?
public interface IType {
}
