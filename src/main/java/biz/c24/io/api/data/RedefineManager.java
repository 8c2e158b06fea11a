/*
 * Holds one shared list of registered data models and uses it to swap data types, and components
 * whose types change, for their redefinitions. register must run first, since while no models are
 * held both redefine methods return their input unchanged; clear drops the models and the
 * component cache.
 */
package biz.c24.io.api.data;

import java.util.HashMap;
import java.util.Map;

public final class RedefineManager
{
  private static final RedefineManager INSTANCE = new RedefineManager();
  private DataModel[] models;
  private Map redefinedDataComponents;

  private RedefineManager()
  {
  }

  public static RedefineManager getInstance()
  {
    return INSTANCE;
  }

  public void register(DataModel[] models)
  {
    if ((models == null) || (models.length == 0))
    {
      this.models = null;
    }
    else
    {
      // Copies the array so later changes to the caller's array leave the registered models alone,
      // and starts a fresh component cache.
      this.models = new DataModel[models.length];
      System.arraycopy(models, 0, this.models, 0, models.length);
      redefinedDataComponents = new HashMap();
    }
  }

  public void clear()
  {
    models = null;
    redefinedDataComponents = null;
  }

  public boolean isRegistered(DataModel model)
  {
    if (isEmpty())
    {
      return false;
    }

    for (int i = 0; i < models.length; i++)
    {
      if (models[i] == model)
      {
        return true;
      }
    }

    return false;
  }

  public boolean isEmpty()
  {
    return models == null;
  }

  public DataType redefine(DataType redefined)
  {
    if (isEmpty())
    {
      return redefined;
    }

    DataType redefiner = redefined;

    // Stops at the first model whose answer differs by identity from the input; if every model
    // returns the input itself, the input comes back.
    for (int i = 0; ((i < models.length) && (redefiner == redefined)); i++)
    {
      redefiner = (DataType)models[i].getRedefiner(redefined);
    }

    return redefiner;
  }

  public DataComponent redefine(DataComponent redefined)
  {
    if (isEmpty())
    {
      return redefined;
    }

    if (redefinedDataComponents.containsKey(redefined))
    {
      return (DataComponent)redefinedDataComponents.get(redefined);
    }

    DataType redefinedType = redefined.getType();
    DataType redefinerType = redefinedType;

    for (int i = 0; ((i < models.length) && (redefinerType == redefinedType)); i++)
    {
      redefinerType = (DataType)models[i].getRedefiner(redefinedType);
    }

    DataComponent redefiner = redefined;

    // A new component of the same class is built through its no-arg constructor and given only the
    // new type, then cached; unchanged components are not cached.
    if (redefinerType != redefinedType)
    {
      try
      {
        redefiner = (DataComponent)redefined.getClass().newInstance();
        redefiner.setType(redefinerType);
        redefinedDataComponents.put(redefined, redefiner);
      }
      catch (InstantiationException e)
      {
        throw new RuntimeException(e);
      }
      catch (IllegalAccessException e)
      {
        throw new RuntimeException(e);
      }
    }

    return redefiner;
  }
}
