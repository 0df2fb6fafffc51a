/*
 * Forwards each Mapper query to two mappers, prints a line to standard output whenever their
 * answers differ, and returns the first mapper's answer. Every method except a self-matching
 * lookupMapperOfType queries wrapped1 first and then wrapped2. If wrapped1 throws, wrapped2 is not
 * asked and the exception reaches the caller. Object results are compared through the null-aware
 * diferente helper, and boolean results with !=. The only state is the two final mapper
 * references, so the wrapper adds no caching of its own.
 */
package com.thoughtworks.xstream;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.SingleValueConverter;
import com.thoughtworks.xstream.mapper.Mapper;

/**
 * Mapper that asks two mappers the same question, prints any disagreement
 * and answers with the result of the first one.
 */
public class TwoMapperCompareWrapper implements Mapper {

  /**
   * Authoritative mapper: its result is what every query returns, while wrapped2 only feeds the
   * comparison. Neither field is checked for null, so a null mapper fails on the first query that
   * reaches it.
   */
  final private Mapper wrapped1;
  final private Mapper wrapped2;
  
  /**
   * Argument order matters: the first mapper decides the results, and the second is only compared
   * against it.
   */
  public TwoMapperCompareWrapper(Mapper wrapped1, Mapper wrapped2) {
    super();
    this.wrapped1 = wrapped1;
    this.wrapped2 = wrapped2;
  }

  @Override
  public String serializedClass(@SuppressWarnings("rawtypes") Class type) {
    // Both lookups run on every call, so any side effects or cost of wrapped2 happen even when its
    // answer is never used.
    String item1 = wrapped1.serializedClass(type);
    String item2 = wrapped2.serializedClass(type);
    if (diferente(item1, item2)) {
      // toString is called on type only when the answers differ, so a null type passes silently
      // while the mappers agree but throws here on a mismatch.
      System.out.println("serializedClass: " + type.toString() + " = " + item1 + " " + item2);
    }
    return item1;
  }

  @Override
  public Class realClass(String elementName) {
    Class item1 = wrapped1.realClass(elementName);
    Class item2 = wrapped2.realClass(elementName);
    if (diferente(item1, item2)) {
      // realClass results are compared with Class.equals, which is identity, so two mappers that
      // load the same name through different class loaders are reported as differing.
      System.out.println("realClass: " + elementName.toString() + " = " + item1 + " " + item2);
    }
    return item1;
  }

  @Override
  public String serializedMember(@SuppressWarnings("rawtypes") Class type, String memberName) {
    String item1 = wrapped1.serializedMember(type, memberName);
    String item2 = wrapped2.serializedMember(type, memberName);
    // The printed key joins type and memberName with no separator before the spaced "=".
    if (diferente(item1, item2)) {
      System.out.println("serializedMember: " + type.toString() + memberName.toString() + " " + " = " + item1 + " " + item2);
    }
    return item1;
  }

  @Override
  public String realMember(@SuppressWarnings("rawtypes") Class type, String serialized) {
    String item1 = wrapped1.realMember(type, serialized);
    String item2 = wrapped2.realMember(type, serialized);
    if (diferente(item1, item2)) {
      System.out.println("realMember: " + type.toString() + serialized.toString() + " " + " = " + item1 + " " + item2);
    }
    return item1;
  }

  @Override
  public boolean isImmutableValueType(@SuppressWarnings("rawtypes") Class type) {
    boolean item1 = wrapped1.isImmutableValueType(type);
    boolean item2 = wrapped2.isImmutableValueType(type);
    // Primitive booleans cannot be null, so a plain != replaces the diferente helper.
    if (item1 != item2) {
      System.out.println("isImmutableValueType: " + type.toString() + " = " + item1 + " " + item2);
    }
    return item1;
  }

  @SuppressWarnings("rawtypes")
  @Override
  public Class defaultImplementationOf(Class type) {
    Class item1 = wrapped1.defaultImplementationOf(type);
    Class item2 = wrapped2.defaultImplementationOf(type);
    if (diferente(item1, item2)) {
      System.out.println("defaultImplementationOf: " + type.toString() + " = " + item1 + " " + item2);
    }
    return item1;
  }

  @Override
  public String aliasForAttribute(String attribute) {
    String item1 = wrapped1.aliasForAttribute(attribute);
    String item2 = wrapped2.aliasForAttribute(attribute);
    // For example, attribute "id" with wrapped1 answering "id" and wrapped2 answering null prints
    // "aliasForAttribute: id = id null" and returns "id".
    if (diferente(item1, item2)) {
      System.out.println("aliasForAttribute: " + attribute.toString() + " = " + item1 + " " + item2);
    }
    return item1;
  }

  @Override
  public String attributeForAlias(String alias) {
    String item1 = wrapped1.attributeForAlias(alias);
    String item2 = wrapped2.attributeForAlias(alias);
    if (diferente(item1, item2)) {
      System.out.println("attributeForAlias: " + alias.toString() + " = " + item1 + " " + item2);
    }
    return item1;
  }

  @Override
  public String aliasForSystemAttribute(String attribute) {
    String item1 = wrapped1.aliasForSystemAttribute(attribute);
    String item2 = wrapped2.aliasForSystemAttribute(attribute);
    if (diferente(item1, item2)) {
      System.out.println("aliasForSystemAttribute: " + attribute.toString() + " = " + item1 + " " + item2);
    }
    return item1;
  }

  @Override
  public String getFieldNameForItemTypeAndName(@SuppressWarnings("rawtypes") Class definedIn, @SuppressWarnings("rawtypes") Class itemType, String itemFieldName) {
    String item1 = wrapped1.getFieldNameForItemTypeAndName(definedIn, itemType, itemFieldName);
    String item2 = wrapped2.getFieldNameForItemTypeAndName(definedIn, itemType, itemFieldName);
    // Only itemType and itemFieldName are joined without a space in the message; definedIn is
    // followed by one.
    if (diferente(item1, item2)) {
      System.out.println("getFieldNameForItemTypeAndName: " + definedIn.toString() + " " + itemType.toString() + itemFieldName.toString() + " " + " = " + item1 + " " + item2);
    }
    return item1;
  }

  @Override
  public Class getItemTypeForItemFieldName(@SuppressWarnings("rawtypes") Class definedIn, String itemFieldName) {
    Class item1 = wrapped1.getItemTypeForItemFieldName(definedIn, itemFieldName);
    Class item2 = wrapped2.getItemTypeForItemFieldName(definedIn, itemFieldName);
    if (diferente(item1, item2)) {
      System.out.println("getItemTypeForItemFieldName: " + definedIn.toString() + " " + itemFieldName.toString() + " = " + item1 + " " + item2);
    }
    return item1;
  }

  @Override
  public ImplicitCollectionMapping getImplicitCollectionDefForFieldName(@SuppressWarnings("rawtypes") Class itemType, String fieldName) {
    // Mappings are compared with their own equals. If that is identity, two separately built but
    // equivalent mappings are still reported as differing.
    ImplicitCollectionMapping item1 = wrapped1.getImplicitCollectionDefForFieldName(itemType, fieldName);
    ImplicitCollectionMapping item2 = wrapped2.getImplicitCollectionDefForFieldName(itemType, fieldName);
    if (diferente(item1, item2)) {
      System.out.println("getImplicitCollectionDefForFieldName: " + itemType.toString() + " " + fieldName.toString() + " = " + item1 + " " + item2);
    }
    return item1;
  }

  @Override
  public boolean shouldSerializeMember(@SuppressWarnings("rawtypes") Class definedIn, String fieldName) {
    boolean item1 = wrapped1.shouldSerializeMember(definedIn, fieldName);
    boolean item2 = wrapped2.shouldSerializeMember(definedIn, fieldName);
    // A mismatch here means the two mappers would write different sets of fields for definedIn.
    // The caller still follows wrapped1.
    if (item1 != item2) {
      System.out.println("shouldSerializeMember: " + definedIn.toString() + " " + fieldName.toString() + " = " + item1 + " " + item2);
    }
    return item1;
  }

  @Override
  public boolean isReferenceable(@SuppressWarnings("rawtypes") Class type) {
    boolean item1 = wrapped1.isReferenceable(type);
    boolean item2 = wrapped2.isReferenceable(type);
    if (item1 != item2) {
      System.out.println("isReferenceable: " + type.toString() + " = " + item1 + " " + item2);
    }
    return item1;
  }

  @Override
  public boolean isIgnoredElement(String name) {
    boolean item1 = wrapped1.isIgnoredElement(name);
    boolean item2 = wrapped2.isIgnoredElement(name);
    if (item1 != item2) {
      System.out.println("isIgnoredElement: " + name.toString() + " = " + item1 + " " + item2);
    }
    return item1;
  }

  @Override
  public SingleValueConverter getConverterFromItemType(String fieldName, @SuppressWarnings("rawtypes") Class type) {
    // Converters are compared with equals, so two distinct instances of the same converter class
    // print a mismatch unless the converter defines equality.
    SingleValueConverter item1 = wrapped1.getConverterFromItemType(fieldName, type);
    SingleValueConverter item2 = wrapped2.getConverterFromItemType(fieldName, type);
    if (diferente(item1, item2)) {
      System.out.println("getConverterFromItemType: " + fieldName.toString() + " " + type.toString() + " = " + item1 + " " + item2);
    }
    return item1;
  }

  @Override
  public SingleValueConverter getConverterFromItemType(@SuppressWarnings("rawtypes") Class type) {
    SingleValueConverter item1 = wrapped1.getConverterFromItemType(type);
    SingleValueConverter item2 = wrapped2.getConverterFromItemType(type);
    if (diferente(item1, item2)) {
      System.out.println("getConverterFromItemType: " + type.toString() + " = " + item1 + " " + item2);
    }
    return item1;
  }

  @Override
  public SingleValueConverter getConverterFromAttribute(String name) {
    SingleValueConverter item1 = wrapped1.getConverterFromAttribute(name);
    SingleValueConverter item2 = wrapped2.getConverterFromAttribute(name);
    if (diferente(item1, item2)) {
      System.out.println("getConverterFromAttribute: " + name.toString() + " = " + item1 + " " + item2);
    }
    return item1;
  }

  @Override
  public Converter getLocalConverter(@SuppressWarnings("rawtypes") Class definedIn, String fieldName) {
    // Null from both mappers counts as agreement, because diferente treats two nulls as equal.
    Converter item1 = wrapped1.getLocalConverter(definedIn, fieldName);
    Converter item2 = wrapped2.getLocalConverter(definedIn, fieldName);
    if (diferente(item1, item2)) {
      System.out.println("getLocalConverter: " + definedIn.toString() + " " + fieldName.toString() + " = " + item1 + " " + item2);
    }
    return item1;
  }

  @Override
  public Mapper lookupMapperOfType(@SuppressWarnings("rawtypes") Class type) {
    // When type is assignable from this wrapper's class, for example Mapper.class, both sides
    // resolve to this and neither wrapped mapper is asked. Otherwise each wrapped mapper performs
    // its own lookup.
    Mapper item1 = type.isAssignableFrom(getClass()) ? this : wrapped1.lookupMapperOfType(type);
    Mapper item2 = type.isAssignableFrom(getClass()) ? this : wrapped2.lookupMapperOfType(type);
    if (diferente(item1, item2)) {
      System.out.println("lookupMapperOfType: " + type.toString() + " = " + item1 + " " + item2);
      // On a mismatch, both lookups are run a second time and their results replace the first
      // ones. The value returned is wrapped1's second answer, not the one that was printed.
      item1 = type.isAssignableFrom(getClass()) ? this : wrapped1.lookupMapperOfType(type);
      item2 = type.isAssignableFrom(getClass()) ? this : wrapped2.lookupMapperOfType(type);
    }
    return item1;
  }

  @Override
  public SingleValueConverter getConverterFromItemType(String fieldName, @SuppressWarnings("rawtypes") Class type, @SuppressWarnings("rawtypes") Class definedIn) {
    SingleValueConverter item1 = wrapped1.getConverterFromItemType(fieldName, type, definedIn);
    SingleValueConverter item2 = wrapped2.getConverterFromItemType(fieldName, type, definedIn);
    if (diferente(item1, item2)) {
      // The message runs type and definedIn together, while fieldName is separated from type by a
      // space.
      System.out.println("getConverterFromItemType: " + fieldName.toString() + " " + type.toString() + definedIn.toString() + " " + " = " + item1 + " " + item2);
    }
    return item1;
  }
  
  @Override
  public String aliasForAttribute(@SuppressWarnings("rawtypes") Class definedIn, String fieldName) {
    String item1 = wrapped1.aliasForAttribute(definedIn, fieldName);
    String item2 = wrapped2.aliasForAttribute(definedIn, fieldName);
    if (diferente(item1, item2)) {
      System.out.println("aliasForAttribute: " + definedIn.toString() + " " + fieldName.toString() + " = " + item1 + " " + item2);
    }
    return item1;
  }  
  
  @Override
  public String attributeForAlias(@SuppressWarnings("rawtypes") Class definedIn, String alias) {
    String item1 = wrapped1.attributeForAlias(definedIn, alias);
    String item2 = wrapped2.attributeForAlias(definedIn, alias);
    if (diferente(item1, item2)) {
      System.out.println("attributeForAlias: " + definedIn.toString() + " " + alias.toString() + " = " + item1 + " " + item2);
    }
    return item1;
  }  
  
  @Override
  public SingleValueConverter getConverterFromAttribute(@SuppressWarnings("rawtypes") Class type, String attribute) {
    SingleValueConverter item1 = wrapped1.getConverterFromAttribute(type, attribute);
    SingleValueConverter item2 = wrapped2.getConverterFromAttribute(type, attribute);
    if (diferente(item1, item2)) {
      // attribute is concatenated directly rather than through toString, so a null attribute
      // prints as "null" instead of throwing.
      System.out.println("getConverterFromAttribute: " + type.toString() + " " + attribute + " = " + item1 + " " + item2);
    }
    return item1;
  }  
  
  @Override
  public SingleValueConverter getConverterFromAttribute(@SuppressWarnings("rawtypes") Class definedIn, String attribute, @SuppressWarnings("rawtypes") Class type) {
    SingleValueConverter item1 = wrapped1.getConverterFromAttribute(definedIn, attribute, type);
    SingleValueConverter item2 = wrapped2.getConverterFromAttribute(definedIn, attribute, type);
    if (diferente(item1, item2)) {
      // Here both attribute and type are separated by spaces, and type still needs to be non-null
      // once the answers differ.
      System.out.println("getConverterFromAttribute: " + definedIn.toString() + " " + attribute + " " + type.toString() + " = " + item1 + " " + item2);
    }
    return item1;
  }  

  /** Null-safe inequality check of two results. */
  private boolean diferente(Object item1, Object item2) {
    // The reference check returns early for the same object and also for two nulls, so the later
    // steps never see both values null.
    if (item1 == item2) {
      return false;
    }
    // Exactly one null counts as a difference, for example null versus "x".
    if (item1 == null && item2 != null) {
      return true;
    }
    // Mirror case of the previous check, with the null on the first side.
    if (item2 == null && item1 != null) {
      return true;
    }
    // Both values are non-null here, so calling equals on item1 cannot throw. The result follows
    // item1's equals, which matters if the two types implement equality asymmetrically.
    return !item1.equals(item2);
  }
  
}
