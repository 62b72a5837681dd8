package nl.obdebex.android.cascade;

import io.realm.c0;
import io.realm.g_2;
import io.realm.h0;
import io.realm.k0;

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
public final class RealmMigration implements c0 {
    /**
     * Steps run in order; each block upgrades one version and then bumps oldVersion, so a device
     * on an old version passes through every later block.
     */
    @Override
    public void a(g_2 realm, long oldVersion, long newVersion) {

        // With no realm or schema there is nothing to migrate, so nothing happens.
        if (realm == null) {
            return;
        }

        k0 realmSchema = realm.y();
        if (realmSchema == null) {
            return;
        }

        if (oldVersion == 1L) {
            Incident.Companion companion = Incident.Companion;
            // The version 1 step creates the Incident class, then adds date, remark link and
            // completion flags.
            h0 incidentSchema = realmSchema.c(companion.get_NAME());
            if (incidentSchema != null) {
                h0 date = incidentSchema.a(companion.getDATE(), Date.class);
                if (date != null) {
                    h0 remark = date.d(companion.getREMARK(), realmSchema.d(Remark.Companion.get_NAME()));
                    if (remark != null) {
                        h0 isComplete = remark.a(companion.getISCOMPLETE(), Boolean.TYPE);
                        if (isComplete != null) {
                            isComplete.a(companion.getISMODIFIED(), Boolean.TYPE);

                        }
                    }
                }
            }

            User.Companion userCompanion = User.Companion;

            h0 userRealmObjectSchema = realmSchema.d(userCompanion.get_NAME());
            if (userRealmObjectSchema != null) {
                // Users get a list link to incidents, so this step assumes the Incident class from
                // above exists.
                userRealmObjectSchema.b(userCompanion.getINCIDENTS(), realmSchema.d(companion.get_NAME()));
            }

            Employee.Companion employeeCompanion = Employee.Companion;
            h0 employeeRealmObjectSchema = realmSchema.d(employeeCompanion.get_NAME());
            if (employeeRealmObjectSchema != null) {
                h0 middleName = employeeRealmObjectSchema.a(employeeCompanion.getMIDDLENAME(), String.class);
                if (middleName != null) {
                    // First and last names become required, and middle name is added as a new
                    // field.
                    h0 firstName = middleName.o(employeeCompanion.getFIRSTNAME(), true);
                    if (firstName != null) {
                        firstName.o(employeeCompanion.getLASTNAME(), true);
                    }
                }
            }
            oldVersion++;
        }

        if (oldVersion == 2L) {
            Employee.Companion employeeCompanion = Employee.Companion;
            h0 employeeRealmObjectSchema = realmSchema.d(employeeCompanion.get_NAME());
            if (employeeRealmObjectSchema != null) {
                // The employee id is removed and re-added as Integer, so any stored id values are
                // lost.
                h0 id = employeeRealmObjectSchema.n(employeeCompanion.getID());
                if (id != null) {
                    id.a(employeeCompanion.getID(), Integer.class);
                }
            }

            InspectionResults.Companion inspectionResultsCompanion = InspectionResults.Companion;
            h0 realmObjectSchema = realmSchema.d(inspectionResultsCompanion.get_NAME());
            if (realmObjectSchema != null) {
                // The employee id field is removed and re-added as a list of Integer.
                h0 employeeIds = realmObjectSchema.n(inspectionResultsCompanion.getEMPLOYEES());
                if (employeeIds != null) {
                    employeeIds.c(inspectionResultsCompanion.getEMPLOYEES(), Integer.class);
                }
            }
            oldVersion++;
        }

        if (oldVersion == 3L) {
            ToDoItem.Companion toDoItemCompanion = ToDoItem.Companion;
            h0 todoItem = realmSchema.d(toDoItemCompanion.get_NAME());
            if (todoItem != null) {
                todoItem.a(toDoItemCompanion.getDEADLINE(), Date.class);
            }
            oldVersion++;
        }

        // Versions with no schema change still need a step so the chain reaches the next real
        // change.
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
            // This step creates Project; a later call like create would fail if the class already
            // existed, and the returned schema is used without a null check.
            h0 projectRealmObjectSchema = realmSchema.c(projectCompanion.get_NAME());

            h0 id = projectRealmObjectSchema.a(projectCompanion.getID(), String.class);
            h0 externalId = id.a(projectCompanion.getEXTERNAL_ID(), String.class);
            h0 projectDescription = externalId.a(projectCompanion.getOMSCHRIJVING(), String.class);
            projectDescription.a(projectCompanion.getOPDRACHTGEVER(), String.class);

            ToDoItem.Companion toDoItemCompanion = ToDoItem.Companion;
            h0 toDoItemRealmSchema = realmSchema.d(toDoItemCompanion.get_NAME());
            if (toDoItemRealmSchema != null) {
                toDoItemRealmSchema.a(toDoItemCompanion.getPUBLIC(), Boolean.TYPE);
            }

            InspectionResults.Companion inspectionResultsCompanion = InspectionResults.Companion;
            h0 inspectionResultsRealmSchema = realmSchema.d(inspectionResultsCompanion.get_NAME());
            if (inspectionResultsRealmSchema != null) {
                h0 projectId = inspectionResultsRealmSchema.a(inspectionResultsCompanion.getPROJECT_ID(), String.class);
                if (projectId != null) {
                    projectId.a(inspectionResultsCompanion.getOMSCHRIJVING(), String.class);
                }
            }
            oldVersion++;
        }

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

        if (oldVersion == 15L) {
            ToolboxMeetingBlock.Companion toolboxMeetingBlockCompanion = ToolboxMeetingBlock.Companion;
            // The meeting block class must exist before ContentBlock can link to it below.
            h0 realmObjectSchema = realmSchema.c(toolboxMeetingBlockCompanion.get_NAME());

            h0 meetingDate = realmObjectSchema.a(toolboxMeetingBlockCompanion.getMEETINGDATE(), Date.class);
            h0 location = meetingDate.a(toolboxMeetingBlockCompanion.getLOCATION(), String.class);
            location.a(toolboxMeetingBlockCompanion.getDESCRIPTION(), String.class);

            ContentBlock.Companion contentBlockCompanion = ContentBlock.Companion;
            h0 contentBlockRealmSchema = realmSchema.d(contentBlockCompanion.get_NAME());
            if (contentBlockRealmSchema != null) {
                contentBlockRealmSchema.d(contentBlockCompanion.getMEETINGBLOCK(), realmSchema.d(toolboxMeetingBlockCompanion.get_NAME()));
            }
            oldVersion++;
        }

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
            h0 todoItemRealmSchema = realmSchema.d(toDoItemCompanion.get_NAME());
            if (todoItemRealmSchema != null) {
                h0 assignId = todoItemRealmSchema.a(toDoItemCompanion.getASSIGNID(), String.class);
                if (assignId != null) {
                    // The assign id is added and then indexed.
                    assignId.p(toDoItemCompanion.getASSIGNID(), true);
                }
            }
            oldVersion++;
        }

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

        if (oldVersion == 27L) {
            h0 incidentRealmSchema = realmSchema.d(Incident.Companion.get_NAME());
            if (incidentRealmSchema != null) {
                h0 id = incidentRealmSchema.a(Incident.Companion.getID(), Long.class);
                if (id != null) {
                    h0 victim = id.a(Incident.Companion.getSLACHTOFFER(), String.class);
                    if (victim != null) {
                        h0 type = victim.a(Incident.Companion.getTYPE(), String.class);
                        if (type != null) {
                            h0 cause = type.a(Incident.Companion.getCAUSE(), String.class);
                            if (cause != null) {
                                h0 causeComment = cause.a(Incident.Companion.getCAUSE_COMMENT(), String.class);
                                if (causeComment != null) {
                                    h0 actions = causeComment.a(Incident.Companion.getMAATREGELEN(), String.class);
                                    if (actions != null) {
                                        h0 subscription = actions.a(Incident.Companion.getSUBSCRIPTIONHOLDER(), Long.class);
                                        if (subscription != null) {
                                            h0 latitude = subscription.a(Incident.Companion.getLATITUDE(), Double.class);
                                            if (latitude != null) {
                                                h0 longitude = latitude.a(Incident.Companion.getLONGITUDE(), Double.class);
                                                if (longitude != null) {
                                                    h0 address = longitude.a(Incident.Companion.getADDRESS(), String.class);
                                                    if (address != null) {
                                                        h0 isNew = address.a(Incident.Companion.getISNEW(), Boolean.TYPE);
                                                        if (isNew != null) {
                                                            isNew.a(Incident.Companion.getDELETED(), Boolean.TYPE);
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

            // IncidentType and IncidentCause are created with an integer id and a name. Nothing
            // bumps oldVersion after this step, so 28 is the last version handled.
            h0 incidentTypeRealmSchema = realmSchema.c(IncidentType.Companion.get_NAME());
            h0 id = incidentTypeRealmSchema.a(IncidentType.Companion.getID(), Integer.class);
            id.a(IncidentType.Companion.getNAME(), String.class);

            h0 incidentCauseRealmSchema = realmSchema.c(IncidentCause.Companion.get_NAME());
            h0 id2 = incidentCauseRealmSchema.a(IncidentCause.Companion.getID(), Integer.class);
            id2.a(IncidentCause.Companion.getNAME(), String.class);

        }
    }
}
