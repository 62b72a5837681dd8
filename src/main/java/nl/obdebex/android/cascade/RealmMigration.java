/*
 * Realm schema migration that upgrades a stored database step by step through the dynamic schema
 * API. Each version block runs only when oldVersion equals its number and then increments it, so
 * the blocks chain: a database at version 3 runs the block for 3, passes through 4 to 6, and
 * continues with 7, 15, 19 and 27 in turn. Class and field names come from the model companions'
 * getters, and most additions are chained because each schema call returns the schema it changed.
 */
package nl.obdebex.android.cascade;

import io.realm.DynamicRealm;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.util.Date;

import nl.obdebex.android.model.objects.ContentBlock;
import nl.obdebex.android.model.objects.Employee;
import nl.obdebex.android.model.objects.Incident;
import nl.obdebex.android.model.objects.IncidentCause;
import nl.obdebex.android.model.objects.IncidentType;
import nl.obdebex.android.model.objects.Project;
import nl.obdebex.android.model.objects.Remark;
import nl.obdebex.android.model.objects.ToDoItem;
import nl.obdebex.android.model.objects.ToolboxMeetingBlock;
import nl.obdebex.android.model.objects.User;
import nl.obdebex.android.model.objects.inspection.InspectionResults;

/**
 * Handle migrations to the app, when the data model is changed.
 */
public final class RealmMigration implements io.realm.RealmMigration {
    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {

        // A null realm or a null schema ends the migration without changing anything.
        if (realm == null) {
            return;
        }

        RealmSchema realmSchema = realm.getSchema();
        if (realmSchema == null) {
            return;
        }

        // Version 1 to 2 creates the Incident class, links it from User and extends Employee.
        // Incident is created first because the User list field below looks its schema up by name.
        if (oldVersion == 1L) {
            Incident.Companion incidentCompanion = Incident.Companion;
            RealmObjectSchema incidentSchema = realmSchema.create(incidentCompanion.get_NAME());
            if (incidentSchema != null) {
                RealmObjectSchema date = incidentSchema.addField(incidentCompanion.getDATE(), Date.class);
                if (date != null) {
                    // The remark link needs the Remark class to exist already; its schema is
                    // looked up by name here.
                    RealmObjectSchema remark = date.addRealmObjectField(incidentCompanion.getREMARK(), realmSchema.get(Remark.Companion.get_NAME()));
                    if (remark != null) {
                        // The boolean.class flags are primitive and therefore required fields,
                        // while the Date field above is boxed and nullable.
                        RealmObjectSchema isComplete = remark.addField(incidentCompanion.getISCOMPLETE(), boolean.class);
                        if (isComplete != null) {
                            isComplete.addField(incidentCompanion.getISMODIFIED(), boolean.class);

                        }
                    }
                }
            }

            User.Companion userCompanion = User.Companion;

            RealmObjectSchema userRealmObjectSchema = realmSchema.get(userCompanion.get_NAME());
            if (userRealmObjectSchema != null) {
                // Adds a list of Incident links to each User, using the class created at the start
                // of this block.
                userRealmObjectSchema.addRealmListField(userCompanion.getINCIDENTS(), realmSchema.get(incidentCompanion.get_NAME()));
            }

            Employee.Companion employeeCompanion = Employee.Companion;
            RealmObjectSchema employeeRealmObjectSchema = realmSchema.get(employeeCompanion.get_NAME());
            if (employeeRealmObjectSchema != null) {
                RealmObjectSchema middleName = employeeRealmObjectSchema.addField(employeeCompanion.getMIDDLENAME(), String.class);
                if (middleName != null) {
                    // First and last names become nullable, and middle name is added as a new
                    // field.
                    RealmObjectSchema firstName = middleName.setNullable(employeeCompanion.getFIRSTNAME(), true);
                    if (firstName != null) {
                        firstName.setNullable(employeeCompanion.getLASTNAME(), true);
                    }
                }
            }
            // Advancing here lets the version 2 block run in the same call.
            oldVersion++;
        }

        // Version 2 to 3 retypes the id of Employee and the employees field of InspectionResults.
        // Each field is removed and then added back under the same name with the new type, so
        // values stored in the old field are dropped.
        if (oldVersion == 2L) {
            Employee.Companion employeeCompanion = Employee.Companion;
            RealmObjectSchema employeeRealmObjectSchema = realmSchema.get(employeeCompanion.get_NAME());
            if (employeeRealmObjectSchema != null) {
                RealmObjectSchema id = employeeRealmObjectSchema.removeField(employeeCompanion.getID());
                if (id != null) {
                    // Integer.class makes the new id nullable.
                    id.addField(employeeCompanion.getID(), Integer.class);
                }
            }

            InspectionResults.Companion inspectionResultsCompanion = InspectionResults.Companion;
            RealmObjectSchema realmObjectSchema = realmSchema.get(inspectionResultsCompanion.get_NAME());
            if (realmObjectSchema != null) {
                RealmObjectSchema employeeIds = realmObjectSchema.removeField(inspectionResultsCompanion.getEMPLOYEES());
                if (employeeIds != null) {
                    // The field comes back as a list of Integer values.
                    employeeIds.addRealmListField(inspectionResultsCompanion.getEMPLOYEES(), Integer.class);
                }
            }
            oldVersion++;
        }

        if (oldVersion == 3L) {
            ToDoItem.Companion toDoItemCompanion = ToDoItem.Companion;
            RealmObjectSchema todoItem = realmSchema.get(toDoItemCompanion.get_NAME());
            if (todoItem != null) {
                todoItem.addField(toDoItemCompanion.getDEADLINE(), Date.class);
            }
            oldVersion++;
        }

        // Versions 4 to 7 make no schema change here; each of these blocks only advances the
        // version, so the chain reaches block 7.
        if (oldVersion == 4L) {
            oldVersion++;
        }

        if (oldVersion == 5L) {
            oldVersion++;
        }

        if (oldVersion == 6L) {
            oldVersion++;
        }

        if (oldVersion == 7L) {
            Project.Companion projectCompanion = Project.Companion;
            RealmObjectSchema projectRealmObjectSchema = realmSchema.create(projectCompanion.get_NAME());

            // Each addField returns the same Project schema, so the chain adds the id, external
            // id, omschrijving and opdrachtgever fields in that order.
            RealmObjectSchema id = projectRealmObjectSchema.addField(projectCompanion.getID(), String.class);
            RealmObjectSchema externalId = id.addField(projectCompanion.getEXTERNAL_ID(), String.class);
            RealmObjectSchema projectDescription = externalId.addField(projectCompanion.getOMSCHRIJVING(), String.class);
            projectDescription.addField(projectCompanion.getOPDRACHTGEVER(), String.class);

            ToDoItem.Companion toDoItemCompanion = ToDoItem.Companion;
            RealmObjectSchema toDoItemRealmSchema = realmSchema.get(toDoItemCompanion.get_NAME());
            if (toDoItemRealmSchema != null) {
                toDoItemRealmSchema.addField(toDoItemCompanion.getPUBLIC(), boolean.class);
            }

            InspectionResults.Companion inspectionResultsCompanion = InspectionResults.Companion;
            RealmObjectSchema inspectionResultsRealmSchema = realmSchema.get(inspectionResultsCompanion.get_NAME());
            if (inspectionResultsRealmSchema != null) {
                // The project id is stored as a plain String on InspectionResults, not as a link
                // to the new Project class.
                RealmObjectSchema projectId = inspectionResultsRealmSchema.addField(inspectionResultsCompanion.getPROJECT_ID(), String.class);
                if (projectId != null) {
                    projectId.addField(inspectionResultsCompanion.getOMSCHRIJVING(), String.class);
                }
            }
            oldVersion++;
        }

        // Versions 8 to 15 carry no changes and only advance the version.
        if (oldVersion == 8L) {
            oldVersion++;
        }

        if (oldVersion == 9L) {
            oldVersion++;
        }

        if (oldVersion == 10L) {
            oldVersion++;
        }

        if (oldVersion == 11L) {
            oldVersion++;
        }

        if (oldVersion == 12L) {
            oldVersion++;
        }

        if (oldVersion == 13L) {
            oldVersion++;
        }

        if (oldVersion == 14L) {
            oldVersion++;
        }

        // Version 15 to 16 creates ToolboxMeetingBlock with a date, a location and a description,
        // then links it from ContentBlock. The creation must come first because the link at the
        // end looks the new class up by name.
        if (oldVersion == 15L) {
            ToolboxMeetingBlock.Companion toolboxMeetingBlockCompanion = ToolboxMeetingBlock.Companion;
            RealmObjectSchema realmObjectSchema = realmSchema.create(toolboxMeetingBlockCompanion.get_NAME());

            RealmObjectSchema meetingDate = realmObjectSchema.addField(toolboxMeetingBlockCompanion.getMEETINGDATE(), Date.class);
            RealmObjectSchema location = meetingDate.addField(toolboxMeetingBlockCompanion.getLOCATION(), String.class);
            location.addField(toolboxMeetingBlockCompanion.getDESCRIPTION(), String.class);

            ContentBlock.Companion contentBlockCompanion = ContentBlock.Companion;
            RealmObjectSchema contentBlockRealmSchema = realmSchema.get(contentBlockCompanion.get_NAME());
            if (contentBlockRealmSchema != null) {
                contentBlockRealmSchema.addRealmObjectField(contentBlockCompanion.getMEETINGBLOCK(), realmSchema.get(toolboxMeetingBlockCompanion.get_NAME()));
            }
            oldVersion++;
        }

        // Versions 16 to 19 only advance the version.
        if (oldVersion == 16L) {
            oldVersion++;
        }

        if (oldVersion == 17L) {
            oldVersion++;
        }

        if (oldVersion == 18L) {
            oldVersion++;
        }

        if (oldVersion == 19L) {
            ToDoItem.Companion toDoItemCompanion = ToDoItem.Companion;
            RealmObjectSchema todoItemRealmSchema = realmSchema.get(toDoItemCompanion.get_NAME());
            if (todoItemRealmSchema != null) {
                RealmObjectSchema assignId = todoItemRealmSchema.addField(toDoItemCompanion.getASSIGNID(), String.class);
                if (assignId != null) {
                    // The assign id is added and then made required.
                    assignId.setRequired(toDoItemCompanion.getASSIGNID(), true);
                }
            }
            oldVersion++;
        }

        // Versions 20 to 27 only advance the version.
        if (oldVersion == 20L) {
            oldVersion++;
        }

        if (oldVersion == 21L) {
            oldVersion++;
        }

        if (oldVersion == 22L) {
            oldVersion++;
        }

        if (oldVersion == 23L) {
            oldVersion++;
        }

        if (oldVersion == 24L) {
            oldVersion++;
        }

        if (oldVersion == 25L) {
            oldVersion++;
        }

        if (oldVersion == 26L) {
            oldVersion++;
        }

        // Version 27 adds ID, SLACHTOFFER, TYPE, CAUSE, CAUSE_COMMENT, MAATREGELEN,
        // SUBSCRIPTIONHOLDER, LATITUDE, LONGITUDE, ADDRESS, ISNEW and DELETED to Incident in one
        // chain, each step guarded against a null result. It then creates the IncidentType and
        // IncidentCause classes.
        if (oldVersion == 27L) {
            RealmObjectSchema incidentRealmSchema = realmSchema.get(Incident.Companion.get_NAME());
            if (incidentRealmSchema != null) {
                // The id and the subscription holder use Long and the coordinates use Double, all
                // boxed and so nullable; ISNEW and DELETED are primitive booleans and so required.
                RealmObjectSchema id = incidentRealmSchema.addField(Incident.Companion.getID(), Long.class);
                if (id != null) {
                    RealmObjectSchema victim = id.addField(Incident.Companion.getSLACHTOFFER(), String.class);
                    if (victim != null) {
                        RealmObjectSchema type = victim.addField(Incident.Companion.getTYPE(), String.class);
                        if (type != null) {
                            RealmObjectSchema cause = type.addField(Incident.Companion.getCAUSE(), String.class);
                            if (cause != null) {
                                RealmObjectSchema causeComment = cause.addField(Incident.Companion.getCAUSE_COMMENT(), String.class);
                                if (causeComment != null) {
                                    RealmObjectSchema actions = causeComment.addField(Incident.Companion.getMAATREGELEN(), String.class);
                                    if (actions != null) {
                                        RealmObjectSchema subscription = actions.addField(Incident.Companion.getSUBSCRIPTIONHOLDER(), Long.class);
                                        if (subscription != null) {
                                            RealmObjectSchema latitude = subscription.addField(Incident.Companion.getLATITUDE(), Double.class);
                                            if (latitude != null) {
                                                RealmObjectSchema longitude = latitude.addField(Incident.Companion.getLONGITUDE(), Double.class);
                                                if (longitude != null) {
                                                    RealmObjectSchema address = longitude.addField(Incident.Companion.getADDRESS(), String.class);
                                                    if (address != null) {
                                                        RealmObjectSchema isNew = address.addField(Incident.Companion.getISNEW(), boolean.class);
                                                        if (isNew != null) {
                                                            isNew.addField(Incident.Companion.getDELETED(), boolean.class);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // IncidentType and IncidentCause get the same shape, a nullable Integer id and a
            // String name; nothing in this block links to either new class.
            RealmObjectSchema incidentTypeRealmSchema = realmSchema.create(IncidentType.Companion.get_NAME());
            RealmObjectSchema id = incidentTypeRealmSchema.addField(IncidentType.Companion.getID(), Integer.class);
            id.addField(IncidentType.Companion.getNAME(), String.class);

            RealmObjectSchema incidentCauseRealmSchema = realmSchema.create(IncidentCause.Companion.get_NAME());
            RealmObjectSchema id2 = incidentCauseRealmSchema.addField(IncidentCause.Companion.getID(), Integer.class);
            id2.addField(IncidentCause.Companion.getNAME(), String.class);

        }
    }
}
